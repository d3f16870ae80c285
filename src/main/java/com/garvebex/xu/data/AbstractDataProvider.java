/*
 * Base for IDataProvider implementations: loadData hands both maps to the subclass's
 * internalLoadData and returns that collection unchanged.
 */
package com.garvebex.xu.data;

import java.util.Collection;
import java.util.Map;

public abstract class AbstractDataProvider implements IDataProvider {

    @Override
    public Collection<?> loadData(Map<String, Object> inParameters, Map<String, Object> outParameters) {
        return internalLoadData(inParameters, outParameters);
    }

    protected abstract Collection<?> internalLoadData(Map<String, Object> inParameters,
            Map<String, Object> outParameters);

}
