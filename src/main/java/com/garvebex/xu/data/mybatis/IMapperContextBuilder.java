package com.garvebex.xu.data.mybatis;

import java.util.Map;

/**
 * @Description MyBatis Mapper执行上下文生成器接口
 */
public interface IMapperContextBuilder {
    /**
     * @Description 设置上下文
     *
     * @param context
     */
	void setContext(Map<String, Object> context);
}
