package com.garvebex.xu.data;

import java.util.Collection;
import java.util.Map;

/**
 * @Description 数据提供者接口
 */
public interface IDataProvider {
    /**
     * @Description 加载数据
     *
     * @param inParameters
     * @param outParameters
     * @return
     */
	Collection<?> loadData(Map<String, Object> inParameters, Map<String, Object> outParameters);
}
