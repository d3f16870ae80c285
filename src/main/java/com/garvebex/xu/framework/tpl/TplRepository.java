/*
 * Maps request URIs to pairs of template names read from a category's tpl.cfg. loadTemplateConfig
 * must run first to register regex rules in file order. getHtmlTemplate then returns the entry at
 * index type of the first rule found in the URI, and caches that rule's config per URI.
 */
package com.garvebex.xu.framework.tpl;

import com.garvebex.xu.framework.resource.ResourceLoader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TplRepository {
	private static final String DEFAULT_TPL_CONFIG = "/tpl.cfg";
	@Autowired
	ResourceLoader webResourceLoader;
	private Map<Pattern, String[]> repository = new HashMap<>();
	private List<Pattern> patterns = new ArrayList<>();
	
	private Map<String, String[]> mapping = new ConcurrentHashMap<>();
	
	public void loadTemplateConfig(String category) {
		URL urlTplConfig = webResourceLoader.load(category + DEFAULT_TPL_CONFIG);
		
		List<String> lines = null;
		try {
			// The URL's path is opened as a local file.
			lines = Files.readAllLines(new File(urlTplConfig.getPath()).toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		if (lines != null) {
			for (String line : lines) {
				if (line.length() > 0 && line.charAt(0) != '#') {
					String[] items = line.split("\\s+");
					Pattern pattern = Pattern.compile(items[0]);
					// Tokens 1 and 2 form the config: 'x a.html b.html' gives {a.html, b.html},
					// while a line with fewer tokens yields a shorter array.
					String[] config = ArrayUtils.subarray(items, 1, 3);
					patterns.add(pattern);
					repository.put(pattern, config);
				}
			}
		}
	}
	
	public String getHtmlTemplate(String uri, int type) {
		if (mapping.containsKey(uri)) {
			return mapping.get(uri)[type];
		}
		
		for (Pattern pattern : patterns) {
			if (pattern.matcher(uri).find(0)) {
				String[] conf = repository.get(pattern);
				// Only hits are cached; an unmatched URI is searched again on each call and gives
				// null.
				mapping.put(uri, conf);
				
				return conf[type];
			}
		}

		return null;
	}
}
