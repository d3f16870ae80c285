/*
 * Builds a new context map on each call by letting every IMapperContextBuilder bean write into it;
 * MapperService injects that map as the "context" parameter of each statement.
 */
package com.garvebex.xu.data.mybatis;

import com.garvebex.xu.env.Environment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;

/**
 * @Description MyBatis Mapper上下文的帮助类
 */
public class MapperContextHelper {
	/**
	 * One builder map per thread, filled on the first successful lookup and reused by every later
	 * call on that thread.
	 */
	private static ThreadLocal<Map<String, IMapperContextBuilder>> threadMapperContext = new ThreadLocal<Map<String, IMapperContextBuilder>>();

    /**
     * @return
     * @Description 获取当前线程的执行上下文
     */
    public static Map<String, Object> getMapperContext() {
        Map<String, Object> mapperContext = new HashMap<String, Object>();
        Map<String, IMapperContextBuilder> mapperContextBuilders = threadMapperContext.get();
        if (mapperContextBuilders == null) {
            ApplicationContext appContext = Environment.getApplicationContext();
            // 从根开始重新获取Bean的Id列表
            if (appContext != null && appContext.getParent() != null) {
                // Climbing to the root context makes getBeansOfType search the root; when the
                // context has no parent, nothing is looked up or cached and the returned map stays
                // empty.
                while (appContext.getParent() != null) {
                    appContext = appContext.getParent();
                }

                try {
                    mapperContextBuilders = appContext.getBeansOfType(IMapperContextBuilder.class);
                    threadMapperContext.set(mapperContextBuilders);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (mapperContextBuilders != null && mapperContextBuilders.size() > 0) {
            // Sorting bean names gives a fixed run order, e.g. "aBuilder" before "bBuilder", so
            // the later builder wins on a shared key.
            List<String> builderNames = mapperContextBuilders.keySet().stream().sorted().collect(Collectors.toList());

            // 按顺序初始化上下文
            for (String builderName : builderNames) {
				IMapperContextBuilder mapperContextBuilder = mapperContextBuilders.get(builderName);
                mapperContextBuilder.setContext(mapperContext);
            }
        }

        return mapperContext;
    }
}
