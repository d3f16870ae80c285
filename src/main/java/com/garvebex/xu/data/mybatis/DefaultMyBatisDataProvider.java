/*
 * Loads data for IDataProvider callers through MapperService.queryList: the input map's
 * "$statement$" names the select, and when paging is on the total row count comes back in the
 * output map.
 */
package com.garvebex.xu.data.mybatis;

import com.garvebex.xu.data.AbstractDataProvider;

import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description 默认的MyBatis数据提供者
 */
@Component("defaultMyBatisDataProvider")
public class DefaultMyBatisDataProvider extends AbstractDataProvider {

    @Autowired
    private MapperService mapperService;

    @Override
    protected Collection<Object> internalLoadData(Map<String, Object> inParameters, Map<String, Object> outParameters) {
        return (Collection<Object>) mapperService.queryList(inParameters, outParameters);
    }

}
