/*
 * Checks that a tpl.cfg file in a views folder maps view paths to template names by pattern and
 * variant index, read through the repository's resource loader.
 */
package com.garvebex.xu.framework.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TplRepositoryTest {

	@Test
	void tplCfgNamesTheTemplatesOfMatchingViews(@TempDir Path views) throws Exception {
		// The file has one comment line and one rule: the pattern ^/admin/ followed by two
		// template names, which the assertions read as variants 0 and 1.
		Files.write(views.resolve("tpl.cfg"), "# uid page variant\n^/admin/ admin.u vadmin.u\n".getBytes());
		TplRepository repository = new TplRepository();
		// Maps a path under /views/ to the same relative file in the temp folder; for example,
		// /views/tpl.cfg becomes views/tpl.cfg.
		repository.webResourceLoader = path -> {
			try {
				return views.resolve(path.substring("/views/".length())).toUri().toURL();
			} catch (MalformedURLException e) {
				throw new IllegalStateException(e);
			}
		};
		repository.loadTemplateConfig("/views");
		assertEquals("admin.u", repository.getHtmlTemplate("/admin/users", 0));
		assertEquals("vadmin.u", repository.getHtmlTemplate("/admin/users", 1));
		// A path that matches no rule yields null.
		assertNull(repository.getHtmlTemplate("/demo/user", 0));
	}
}
