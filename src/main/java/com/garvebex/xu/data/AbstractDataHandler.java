/*
 * Base for IDataHandler implementations: handleData passes both parameter maps straight to the
 * subclass's internalHandleData and returns its int unchanged.
 */
package com.garvebex.xu.data;

import java.util.Map;

public abstract class AbstractDataHandler implements IDataHandler {

    @Override
    public int handleData(Map<String, Object> inParameters, Map<String, Object> outParameters) {
        return internalHandleData(inParameters, outParameters);
    }

    protected abstract int internalHandleData(Map<String, Object> inParameters, Map<String, Object> outParameters);

}
