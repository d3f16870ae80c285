/*
 * Serves the JSON POST endpoints a client page uses to read and write data. load-session,
 * load-cluster and load-data return a Callable so Spring MVC finishes them on another thread,
 * while handle-data runs on the request thread. Load and handle requests follow one path: check
 * access to the view named by $view$, ask ViewRepository for the dataset or action statement, then
 * either call the bean method a "#bean.method" statement names, reflectively, or pass the
 * statement as $statement$ to the MyBatis-qualified provider or handler. Replies are maps keyed by
 * $id$, $code$ and $data$, with $errorMessage$ and $others$ on failure.
 */
package com.garvebex.xu.framework.controller;

import com.garvebex.xu.auth.AccessFilterHelper;
import com.garvebex.xu.data.IDataHandler;
import com.garvebex.xu.data.IDataProvider;
import com.garvebex.xu.env.Environment;
import com.garvebex.xu.framework.exception.OperationException;
import com.garvebex.xu.framework.js.ViewRepository;
import com.garvebex.xu.framework.log.SysLoggerContext;
import com.garvebex.xu.framework.plug.AutoLoginService;
import com.garvebex.xu.framework.plug.ViewSessionBuilder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Controller("dataController")
@RequestMapping("/")
public class DataController {
	
	private final static Logger log = LoggerFactory.getLogger(DataController.class);

	@Autowired
	ViewRepository viewRepository;

	@Autowired()
	@Qualifier("defaultMyBatisDataProvider")
	IDataProvider dataProvider;

	@Autowired()
	@Qualifier("defaultMyBatisDataHandler")
	IDataHandler dataHandler;
	
	/**
	 * Optional; when absent, loadSession returns an empty $session$ map.
	 */
	@Autowired(required = false)
	private ViewSessionBuilder viewSessionBuilder = null;

	/**
	 * Optional; when absent, loadSession reports $code$ 0 and no $data$.
	 */
	@Autowired(required = false)
	private AutoLoginService autoLoginService = null;

	@RequestMapping(value = "load-session", method = RequestMethod.POST, produces = "application/json")
	@ResponseBody
	public Callable<Map<String, Object>> loadSession(@RequestBody final Map<String, Object> parameters) {
		return new Callable<Map<String, Object>>() {
			@Override
			public Map<String, Object> call() throws Exception {
				SysLoggerContext.info(log, "service=loadSession", parameters);
				
				Map<String, Object> result = new HashMap<>();

				if(autoLoginService != null) {
					Map<String, Object> outParameters = new HashMap<>();
					// The service fills outParameters, which becomes $data$, and its return value
					// is passed through as $code$.
					int code = autoLoginService.autoLogin(parameters, outParameters);
	
					result.put("$code$", code);
					result.put("$data$", outParameters);
				}else {
					result.put("$code$", 0);
				}

				Map<String, Object> usession = new HashMap<>();
				if(DataController.this.viewSessionBuilder != null) {
					// Reaches the session through RequestContextHolder, so request attributes must
					// be bound on the thread running call(); a null there throws
					// NullPointerException.
					HttpSession session = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest()
							.getSession();
					usession = viewSessionBuilder.build(session);
				}
				result.put("$session$", usession);

				return result;
			}
		};
	}

	@RequestMapping(value = "load-cluster", method = RequestMethod.POST, produces = "application/json")
	@ResponseBody
	public Callable<Map<String, Object>> loadCluster(@RequestBody final Map<String, Object> parameters) {
		return new Callable<Map<String, Object>>() {
			@Override
			public Map<String, Object> call() throws Exception {
				SysLoggerContext.info(log, "service=loadCluster", parameters);

				Map<String, Object> result = new HashMap<>();
				// $cluster$ must hold a list of per-request parameter maps, and a missing list
				// makes the loop throw NullPointerException. Replies keep the list order, and each
				// carries its own $id$ so the client can match them.
				List<Map<String, Object>> clusterParameters = (List<Map<String, Object>>) parameters.get("$cluster$");
				List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
				
				for (Map<String, Object> iParameters : clusterParameters) {
					data.add(internalLoadData(iParameters));
				}
				
				result.put("$data$", data);
				
				return result;
			}
		};
	}

	@RequestMapping(value = "load-data", method = RequestMethod.POST, produces = "application/json")
	@ResponseBody
	public Callable<Map<String, Object>> loadData(@RequestBody final Map<String, Object> parameters) {
		return new Callable<Map<String, Object>>() {
			@Override
			public Map<String, Object> call() throws Exception {
				SysLoggerContext.info(log, "service=loadData", parameters);

				Map<String, Object> result = internalLoadData(parameters);
				
				return result;
			}
		};
	}
	
	/**
	 * Shared by loadData and each loadCluster entry. A denied view returns -403 before the
	 * repository is asked; otherwise the dataset statement picks the route, and the reply is built
	 * from the returned collection plus outParameters.
	 */
	private Map<String, Object> internalLoadData(Map<String, Object> parameters){
		Map<String, Object> result = new HashMap<>();
		
		Map<String, Object> outParameters = new HashMap<>();
		Collection<?> data;
		
		// The cast unboxes, so $id$ must be an Integer: a missing id throws NullPointerException
		// and a Long or Double throws ClassCastException.
		int requestId = (int) parameters.get("$id$");
		result.put("$id$", requestId);
		
		String uid = (String) parameters.get("$view$");

		if (!AccessFilterHelper.check(uid)) {
			outParameters.put("$errorMessage$", "Access Forbidden");
			outParameters.put("$others$", null);
			result.put("$code$", -403);
			result.put("$data$", outParameters);
			return result;
		}
		
		String dataSetId = (String) parameters.get("$dataset$");
		String statement = viewRepository.getDataSetStatement(uid, dataSetId);

		// A statement such as "#orderService.list" splits into bean "orderService" and method
		// "list". Parts after a second dot are ignored, and a statement without a dot throws
		// ArrayIndexOutOfBoundsException.
		if (statement.startsWith("#")) {
			String[] items = statement.substring(1).split("\\.");
			String beanId = items[0];
			String methodName = items[1];
			Object bean = Environment.getApplicationContext().getBean(beanId);
			
			// The target must take exactly (Map, Map), the request parameters and an output map,
			// and return a Collection.
			Method method = ReflectionUtils.findMethod(bean.getClass(), methodName, new Class[] { Map.class, Map.class });
			try{
				data = (Collection<?>) ReflectionUtils.invokeMethod(method, bean, new Object[]{parameters, outParameters});
			}catch (OperationException e) {
				outParameters.put("$errorMessage$", e.getMessage());
				outParameters.put("$others$", e.getOthers());
				result.put("$code$", e.getCode());
				result.put("$data$", outParameters);
				return result;
			}
		} else {
			// The statement travels inside the caller's own parameters map, which is changed in
			// place.
			parameters.put("$statement$", statement);
			data = dataProvider.loadData(parameters, outParameters);
		}

		result.put("$data$", data);
		// Keys put in outParameters land at the top level and, being added last, replace $id$ or
		// $data$ of the same name. On success $code$ is present only if outParameters sets it.
		result.putAll(outParameters);
		
		return result;
	}
	
	@RequestMapping(value = "handle-data", method = RequestMethod.POST, produces = "application/json")
	@ResponseBody
	public Map<String, Object> handleData(@RequestBody final Map<String, Object> parameters) {
		SysLoggerContext.info(log, "service=handleData", parameters);

		Map<String, Object> result = new HashMap<>();
		
		Map<String, Object> outParameters = new HashMap<>();

		int requestId = (int) parameters.get("$id$");
		result.put("$id$", requestId);

		String uid = (String) parameters.get("$view$");
		
		if (!AccessFilterHelper.check(uid)) {
			outParameters.put("$errorMessage$", "Access Forbidden");
			outParameters.put("$others$", null);
			result.put("$code$", -403);
			result.put("$data$", outParameters);
			return result;
		}

		String actionId = (String) parameters.get("$action$");
		
		// Removed so the raw dataset wrappers never reach the handler; only data that passes
		// validation is put back, under its alias key.
		Map<String, Map<String, Object>> datasets = (Map<String, Map<String, Object>>) parameters.remove("$datasets$");
		if(datasets != null && datasets.size()>0) {
			Map<String, Object> errors = new HashMap<String, Object>();
			
			// Every entry is validated even after an earlier one fails, so the reply lists all
			// failing datasets at once. Entries whose $data$ is null are skipped and add no alias.
			datasets.forEach((alias, dataset)->{
				String uidOfDataSet = (String) dataset.get("$view$");
				String dataSetId = (String) dataset.get("$id$");
				List<String> activeFields = (List<String>) dataset.get("$activeFields$");
				
				String dataTypeId = viewRepository.getDataTypeOfDataSet(uidOfDataSet, dataSetId);
				Object originData = dataset.get("$data$");
				if(originData != null) {
					List<Map<String, Object>> data = null;
					// A single row map is wrapped in a list for validation only; the alias gets
					// the original object, so the handler sees a map or a list as the client sent
					// it.
					if (originData instanceof List) {
						data = (List<Map<String, Object>>) originData;
					} else {
						data = new ArrayList<Map<String, Object>>();
						data.add((Map<String, Object>) originData);
					}
					ViewRepository.ValidateResult validResult = viewRepository.doValidate(uidOfDataSet, dataSetId, dataTypeId, activeFields, data);

					if(!validResult.isSuccess) {
						// Errors are keyed by dataset id, not alias, so two aliases over one
						// dataset share an entry and the later one wins.
						errors.put(dataSetId, validResult.messages);
					}else {
						parameters.put(alias, originData);
					}
				}
			});
			
			if(errors.size()>0) {
				result.put("$code$", -1111);
				result.put("$data$", errors);
				return result;
			}
		}
		
		
		String statement = null;

		if (actionId == null) {
			outParameters.put("$errorMessage$", "Action Not Found");
			outParameters.put("$others$", null);
			result.put("$code$", -404);
			result.put("$data$", outParameters);
			return result;
		} else {
			statement = viewRepository.getActionStatement(uid, actionId);
		}

		int code = 0;
		
		if (statement.startsWith("#")) {
			String[] items = statement.substring(1).split("\\.");
			String beanId = items[0];
			String methodName = items[1];
			Object bean = Environment.getApplicationContext().getBean(beanId);
			
			Method method = ReflectionUtils.findMethod(bean.getClass(), methodName, new Class[] { Map.class, Map.class });
			try{
				// The bean method must return an int or Integer; a null result throws
				// NullPointerException on unboxing.
				code = (int) ReflectionUtils.invokeMethod(method, bean, new Object[]{parameters, outParameters});
			}catch (OperationException e) {
				outParameters.put("$errorMessage$", e.getMessage());
				// Unlike the load path, failures here also copy the message under "errmsg".
				outParameters.put("errmsg", e.getMessage());
				outParameters.put("$others$", e.getOthers());
				result.put("$code$", e.getCode());
				result.put("$data$", outParameters);
				return result;
			}
		} else {
			parameters.put("$statement$", statement);
			try {
				code = dataHandler.handleData(parameters, outParameters);
			} catch (OperationException e) {
				outParameters.put("$errorMessage$", e.getMessage());
				outParameters.put("errmsg", e.getMessage());
				outParameters.put("$others$", e.getOthers());
				result.put("$code$", e.getCode());
				result.put("$data$", outParameters);
				return result;
			}
		}

		result.put("$code$", code);
		// Unlike internalLoadData, outParameters is returned nested under $data$ rather than
		// merged into the top level.
		result.put("$data$", outParameters);

		return result;
	}
	
}
