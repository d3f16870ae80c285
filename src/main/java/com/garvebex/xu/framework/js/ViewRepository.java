/*
 * Holds one Nashorn engine for the whole class, loads shared model and framework scripts into it,
 * then per-view scripts, and answers questions about views by evaluating small JavaScript
 * expressions against the xu object those scripts define. loadCommonModel has to run before the
 * queries, since they read xu from the engine scope. Each query method takes the lock, calls
 * loadView to fetch or reload the view, builds fresh bindings holding xu, $my and view plus its
 * arguments as my* names, evaluates one expression and clears the bindings. Script errors are
 * printed and leave the default result: null, an empty map or a failed ValidateResult.
 */
package com.garvebex.xu.framework.js;

import com.garvebex.xu.env.Environment;
import com.garvebex.xu.framework.log.SysLoggerContext;
import com.garvebex.xu.framework.resource.ResourceLoader;

import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 视图仓库
 * 
 *
 */
@Component
public class ViewRepository {

	// ============================================
	// 域
	// ============================================
	private static final Logger log = LoggerFactory.getLogger(ViewRepository.class);
	// 常量
	private static final String DEFAULT_VIEWS_ROOT = "/views";
	/**
	 * Framework scripts live here, model scripts under /models and view scripts under /views as
	 * uid plus ".view.js".
	 */
	private static final String DEFAULT_XU_JS_HOME = "/xu/js";
	private static final String DEFAULT_MODEL_HOME = "/models";
	// 定义引擎
	private static ScriptEngine engine = null;
	// 锁
	ReentrantLock locker = new ReentrantLock();
	// web资源加载器
	@Autowired
	ResourceLoader webResourceLoader;

	// ============================================
	// 构造
	// ============================================
	//初始化ScriptEngineManager引擎
    static {
        // getEngineByName returns null when the runtime has no Nashorn engine, and every later
        // engine call would then throw a NullPointerException.
        ScriptEngineManager engineManager = new ScriptEngineManager(); 
        engine = engineManager.getEngineByName("nashorn");
    }

	// ============================================
	// 方法
	// ============================================
	//加载公共对象
    public void loadCommonModel() {
    	//加载定义的数据类型
        URL urlDataType = webResourceLoader.load(DEFAULT_MODEL_HOME + "/datatype.js");
        //修正定义的数据类型
        URL urlDataTypeFixes = webResourceLoader.load(DEFAULT_MODEL_HOME + "/datatype.fixes.js");
    	//加载定义的dataset对象
        URL urlDataSet = webResourceLoader.load(DEFAULT_MODEL_HOME + "/dataset.js");
    	//加载定义的component对象
        URL urlComponent = webResourceLoader.load(DEFAULT_MODEL_HOME + "/component.js");
    	//加载定义的services
        URL urlServices = webResourceLoader.load(DEFAULT_MODEL_HOME + "/services.js");
    	//加载定义的xu-base
        URL urlXuBase = webResourceLoader.load(DEFAULT_XU_JS_HOME + "/xu-base.js");
    	//加载定义的xu-server
        URL urlXuServer = webResourceLoader.load(DEFAULT_XU_JS_HOME + "/xu-server.js");
    	//加载定义的xu-view
        URL urlXuView = webResourceLoader.load(DEFAULT_XU_JS_HOME + "/xu-view.js");
        
        // The global view object is defined first, then the files run in this fixed order in the
        // one engine scope, so each sees the globals left by the ones before it; a file the loader
        // cannot find is skipped without notice.
        try {
        	// 直接在引擎中进行定义
            engine.eval("var view = {};");
            
            // 执行各个js文件
            if (urlDataType != null) {
            	eval(urlDataType);
            }
            if (urlDataTypeFixes != null) {
            	eval(urlDataTypeFixes);
            }
            if (urlDataSet != null) {
            	eval(urlDataSet);
            }
            if (urlComponent != null) {
            	eval(urlComponent);
            }
            if (urlServices != null) {
            	eval(urlServices);
            }
            if (urlXuBase != null) {
            	eval(urlXuBase);
            }
            if (urlXuServer != null) {
            	eval(urlXuServer);
            }
            if (urlXuView != null) {
            	eval(urlXuView);
            }
        } catch (IOException | ScriptException e) {
            // A file that fails stops the start, rather than leave the engine half initialised.
            throw new IllegalStateException(e);
        }

    }
    
    //加载客户端对象
    public Map<String, String> loadClientView(String uid) {
    	// Stays empty when the view cannot be loaded or the script throws, so callers then get no
    	// "view" key rather than null.
    	Map<String, String> result = new HashMap<String, String>();
    	// The lock serialises use of the shared engine and of loadView's reload and write into
    	// xu.views.
    	locker.lock();
    	try {
            Object view = loadView(uid);
            if (view != null) {
                // Views are keyed in xu.views by uid with slashes turned to underscores, e.g.
                // "order/edit" becomes "order_edit"; loadView uses the same rule.
                String viewId = uid.replace('/', '_');
                
                Bindings bindings = this.getLocalBindings();
                bindings.put("myViewId", viewId);

                // 获取客户端信息
                try {
                	// JSON.stringify turns the view's client part into a string for the browser;
                	// the cast expects a String result.
                	result.put("view", (String)engine.eval("JSON.stringify(xu.views[myViewId].client);", bindings));
                } catch (ScriptException e) {
                    e.printStackTrace();
                } finally {
                	this.clearBindings(bindings);
                }
            }

    	} finally {
    		locker.unlock();
    	}
    	
    	return result;
	}
    
    //获取数据集语句
    public String getDataSetStatement(String uid, String dataSetId) {
    	String result = null;
    	
    	locker.lock();
    	try {
            Object view = loadView(uid);
            if (view != null) {
                String viewId = uid.replace('/', '_');
                
                Bindings bindings = this.getLocalBindings();
                bindings.put("myViewId", viewId);
                bindings.put("myDataSetId", dataSetId);

                // 获取服务端数据集语句
                try {
                	// Null comes back both when the view is missing and when the lookup fails,
                	// e.g. an unknown dataset id makes datasets[myDataSetId] undefined and reading
                	// .statement from it raises a ScriptException.
                	result = (String)engine.eval("xu.views[myViewId].server.datasets[myDataSetId].statement", bindings);
                } catch (ScriptException e) {
                    e.printStackTrace();
                } finally {
                	this.clearBindings(bindings);
                }
            }

    	} finally {
    		locker.unlock();
    	}
    	
    	return result;
    }
    
    //获取动作语句
    public String getActionStatement(String uid, String actionId) {
    	String result = null;
    	
    	locker.lock();
    	try {
            Object view = loadView(uid);
            if (view != null) {
                String viewId = uid.replace('/', '_');
                
                Bindings bindings = this.getLocalBindings();
                bindings.put("myViewId", viewId);
                bindings.put("myActionId", actionId);

                // 获取服务端组件语句
                try {
                	// Action statements are looked up under server.components, by the action id.
                	result = (String)engine.eval("xu.views[myViewId].server.components[myActionId].statement", bindings);
                } catch (ScriptException e) {
                    e.printStackTrace();
                } finally {
                	this.clearBindings(bindings);
                }
            }

    	} finally {
    		locker.unlock();
    	}
    	
    	return result;
    }
    
	//获取数据集的数据类型
    public String getDataTypeOfDataSet(String uid, String dataSetId) {
    	String result = null;
    	
    	locker.lock();
    	try {
            Object view = loadView(uid);
            if (view != null) {
                String viewId = uid.replace('/', '_');
                
                Bindings bindings = this.getLocalBindings();
                bindings.put("myViewId", viewId);
                bindings.put("myDataSetId", dataSetId);

                // 获取服务端数据集的数据类型
                try {
                	// Gives the dataType name declared on the dataset, with the same null cases as
                	// getDataSetStatement.
                	result = (String)engine.eval("xu.views[myViewId].server.datasets[myDataSetId].dataType", bindings);
                } catch (ScriptException e) {
                    e.printStackTrace();
                } finally {
                	this.clearBindings(bindings);
                }
            }

    	} finally {
    		locker.unlock();
    	}
    	
    	return result;
    }
    
    //加载服务对象
    public String getServicePathByAlias(String alias) {
    	String result = null;
    	
    	locker.lock();
    	try {
            // No view is loaded here; the lookup runs only against xu.services from the common
            // scripts.
            Bindings bindings = this.getLocalBindings();
            bindings.put("myServiceAlias", alias);

            // 获取服务路径
            try {
            	// An alias that getServiceByAlias cannot resolve makes the .path read throw,
            	// leaving the result null.
            	result = (String)engine.eval("xu.services.getServiceByAlias(myServiceAlias).path", bindings);
            } catch (ScriptException e) {
                e.printStackTrace();
            } finally {
            	this.clearBindings(bindings);
            }

    	} finally {
    		locker.unlock();
    	}
    	
    	return result;
	}
    
    //数据类型校验
    public ValidateResult doValidate(String uid, String dataSetId, String dataTypeId, List<String> activeFields, List<Map<String, Object>> data) {
    	// Starts as a failure with no messages, which is what callers see when the view is missing
    	// or validation throws.
    	ValidateResult result = new ValidateResult();
    	
    	locker.lock();
    	try {
            Object view = loadView(uid);
            if (view != null) {
                String viewId = uid.replace('/', '_');
                
                Bindings bindings = this.getLocalBindings();
                bindings.put("myViewId", viewId);
                bindings.put("myDataSetId", dataSetId);
                bindings.put("myDataTypeId", dataTypeId);
                bindings.put("myActiveFields", activeFields);
                bindings.put("myData", data);

                try {
                	// Whatever the script returns is kept as-is, with no conversion to Java types.
                	result.messages = engine.eval("xu.datatypes.validate(myViewId, myDataSetId, myDataTypeId, myActiveFields, myData);", bindings);
                	
                	bindings.put("myMessages", result.messages);
                	// Success is judged in JavaScript so any message value works: null, undefined
                	// or an empty array give true, e.g. [] gives true and ["name required"] gives
                	// false.
                	result.isSuccess = (Boolean)engine.eval("!myMessages || myMessages.length == 0", bindings);
                	
                } catch (ScriptException e) {
                    e.printStackTrace();
                } finally {
                	this.clearBindings(bindings);
                }
            }

    	} finally {
    		locker.unlock();
    	}

    	return result;
	}
    
    /**
     * Looks the view up in xu.views and evaluates its .view.js file when it is absent or
     * development mode is on, so edited views apply without a restart there. The value of the
     * file's last expression is stored under the view id and returned; null comes back if the file
     * is not found or fails. Callers hold the lock.
     */
    private Object loadView(String uid) {
        String viewId = uid.replace('/', '_');
        
        Bindings bindings = this.getLocalBindings();
        bindings.put("myViewId", viewId);

        // 未加载或为开发模式时重新加载js文件
        Object view = null;             
        try {
			view = engine.eval("xu.views[myViewId]", bindings);
		} catch (ScriptException e) {
			e.printStackTrace();
		}
		// In production a view file is read once, on the first query for it; in development mode
		// every query evaluates it again.
		if (view == null || Environment.isDevelopMode()) {
            // E.g. uid "order/edit" gives /views/order/edit.view.js.
            String viewFilePath = DEFAULT_VIEWS_ROOT + "/" + uid + ".view.js";
            SysLoggerContext.debug(log, "Loading..." + viewFilePath);
            
            URL url = webResourceLoader.load(viewFilePath);

    		if (url != null) {
    			try {
    				// 加载js并获取js本地变量
    				view = eval(url);
    				
                    // Only a non-null value is registered, so a file whose last expression yields
                    // null is evaluated again on every query.
                    if (view != null) {
                        bindings.put("myView", view);
                        engine.eval("xu.views[myViewId] = myView;", bindings);
                    }
    			} catch (IOException | ScriptException e) {
    				e.printStackTrace();
    			}
    		}
		}
        
        return view;
    }
    
    // Runs one script file and closes its reader.
    private Object eval(URL url) throws IOException, ScriptException {
    	// The URL's path part is opened as a local file, so the loader has to return file: URLs;
    	// the file is read with the platform's default charset.
    	try (FileReader reader = new FileReader(url.getFile())) {
    		return engine.eval(reader);
    	}
    }
    
    /**
     * Evaluating with these bindings uses them as the engine scope in place of the engine's own,
     * so of the common scripts' variables only xu, $my and view are reachable, and the my* values
     * callers add never enter the shared scope.
     */
    public Bindings getLocalBindings() {
    	Bindings engineBindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
        Bindings bindings = engine.createBindings();

        // 在本地域中加入xu、$my和view对象
        bindings.put("xu", engineBindings.get("xu"));
        bindings.put("$my", engineBindings.get("$my"));
        bindings.put("view", engineBindings.get("view"));
        
        return bindings;
    }    
    
    public void clearBindings(Bindings bindings) {
    	// Empties only this per-call map; the xu, $my and view entries in the engine scope stay as
    	// they were.
    	bindings.clear();
    }
    
	// 校验结果
	public static class ValidateResult {
		/**
		 * True only when validate ran and returned no messages.
		 */
		public boolean isSuccess = false;
		/**
		 * Raw value returned by xu.datatypes.validate.
		 */
		public Object messages = null;
	}
}
