package com.garvebex.xu.data;

import java.util.Map;

/**
 * @Description 数据处理器接口
 */
public interface IDataHandler {
    /**
     * @Description 处理数据
     *
     * @param inParameters
     * @param outParameters
     */
	int handleData(Map<String, Object> inParameters, Map<String, Object> outParameters);

}
