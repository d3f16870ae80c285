/*
 * Keeps a static registry of service definitions (type, code, function, uri) and answers whether
 * the current user may use a service code. Definitions come from a config resource with four
 * whitespace-separated fields per line, and in mode 1 also from JSP files that declare a
 * SERVICE_CODE constant. addService indexes each definition by code and by function.
 * registerMyServices copies a function's services into the HTTP session, and checkMyService looks
 * codes up there; its fallback to the global registry allows only services whose function is "*".
 * setMode(1) must be called before load for the JSP scan to run.
 */
package com.garvebex.xu.auth;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class ServiceManager {
		
	public static class Service {
		/**
		 * f操作，o方法
		 */
		String type;
		String code;
		String function;
		String uri;
		
		Service( String type, String code, String function, String uri) {
			this.type = type;
			this.code = code;
			this.function = function;
			this.uri = uri;
		}
		/**
		 * Returned for a known code that the caller may not use; hasMyService compares against it
		 * by identity.
		 */
		public static Service ACCESS_DENIED = new Service(SERVICE_FUNCTION, "access-denied", "#", "access-denied");
	}
	
	/**
	 * Every definition in load order, duplicates included; in mode 1 this list is what gets
	 * written to services.cfg.dev.
	 */
	private static List<Service> services = new ArrayList<ServiceManager.Service>();
	/**
	 * The last definition loaded for a code wins here, while services keeps both.
	 */
	private static Map<String, Service> service_map = new HashMap<String, ServiceManager.Service>();
	private static Map<String, List<Service>> function_map = new HashMap<String, List<Service>>();
	
	/**
	 * 1 means development mode; any other value uses the session-based checks.
	 */
	private static int mode = 0;
	
	private final static String SESSION_SERVICES = "services";
	private final static String SERVICE_FUNCTION = "f";
	private final static String SERVICE_OPERATION = "o";
	
	/**
	 * 加载服务配置信息
	 * @param properties
	 */
	public static void load( Properties properties ) {
		if( mode == 1) {
			String webpath = properties.getProperty("config.webpath");
			loadDevelop(webpath);
			
			URL url = ServiceManager.class.getClassLoader().getResource("services.cfg");
			BufferedWriter bw;
			try {
				// The dev dump is written into the directory that holds the services.cfg resource,
				// so that resource must be on the classpath as a plain file.
				File file = new File( new File(url.getFile()).getParent()+"/services.cfg.dev");
				if( file.exists()) {
					file.delete();
				}
				bw = new BufferedWriter( new FileWriter(file));
				Service service;
				for( int i=0; i<services.size(); i++) {
					service = services.get(i);
					bw.write( service.type+" "+service.code+" "+service.function+" "+service.uri+"\r\n");
				}
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String config_file = properties.getProperty("config.file");
		// Runs in every mode; in mode 1 the config entries are added after the JSP ones, so a
		// config entry replaces a scanned one with the same code in service_map.
		loadConfig( config_file);
	}
	
	/**
	 * 加载service配置文件
	 */
	public static void loadConfig( String config_file ) {
		BufferedReader br = null;
		try {
			br = new BufferedReader( new InputStreamReader( ServiceManager.class.getClassLoader().getResourceAsStream( config_file) ));
			String line = br.readLine();
			while( line != null ) {
				// Lines that do not split into exactly four fields, such as blank lines, are
				// skipped; "f order.query ORDER /order/query" gives type f, code order.query,
				// function ORDER, uri /order/query.
				String[] items = line.split("\\s+");
				if( items.length == 4 ) {
					Service service = new Service(items[0], items[1], items[2], items[3]);
					addService( service);
				}
				line = br.readLine();
			}
		} catch (Exception e) {
			// A missing resource makes the reader constructor throw; the error is printed and the
			// registry stays unchanged.
			e.printStackTrace();
		}finally {
			if( br != null ) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * 设置模式为开发模式，可以读取jsp
	 * @param mode
	 */
	public static void setMode( int mode ) {
		ServiceManager.mode = mode;
	}
	
	/**
	 * 返回当前模式
	 * @return
	 */
	public static int getMode() {
		return ServiceManager.mode;
	}
	
	/**
	 * 处于开发模式时，根据jsp来加载服务代码
	 */
	public static void loadDevelop( String rootPath ) {
		File sfPath = new File( rootPath + "/services/f");
		loadJspFromDir( rootPath, sfPath);
	}
	
	/**
	 * 从目录中获取jsp，并解析内容识别服务代码，服务URI
	 * @param dir
	 */
	private static void loadJspFromDir( String base, File dir ) {
		File[] files = dir.listFiles();
		if( files == null ) { // no such directory
			return;
		}
		for( File file : files ) {
			if( file.isDirectory() ) {
				loadJspFromDir( base, file);
			}else {
				try( RandomAccessFile randAccessFile = new RandomAccessFile( file, "r") ) {
					String line = randAccessFile.readLine();
					while( line != null ) {
						// All whitespace is removed first, so static String SERVICE_CODE = "x";
						// still matches the search text.
						line = line.replaceAll("\\s", "");
						int start = line.indexOf("staticStringSERVICE_CODE=\"");
						if( start != -1 ) {
							start += "staticStringSERVICE_CODE=\"".length();
							// A missing closing quote leaves end at -1, so substring throws and
							// the catch below skips the rest of that file.
							int end = line.indexOf('"', start);
							String code = line.substring(start, end);
							// With base /web and file /web/services/f/order/list.jsp, the uri
							// becomes /services/f/order/list.
							String uri = file.getAbsolutePath().replace(base, "");
							uri = uri.replace('\\', '/');
							uri = uri.replace(".jsp", "");
							Service service = new Service(SERVICE_FUNCTION, code, "*", uri);
							addService( service );
							break;
						}
						line = randAccessFile.readLine();
					}
				}catch( Exception e ) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 增加一个服务定义
	 * @param service
	 */
	public static void addService( Service service ) {
		services.add(service);
		service_map.put(service.code, service);
		List<Service> funcServices = function_map.get( service.function);
		if( funcServices == null ) {
			funcServices = new ArrayList<ServiceManager.Service>();
			function_map.put( service.function, funcServices);
		}
		funcServices.add(service);
	}
	
	public static Service getService( String code ) {
		return service_map.get(code);
	}
	
	public static String getFunctionService( String function ) {
		List<Service> funcServices = function_map.get(function);
		Service service = null;
		if( funcServices != null ) {
			// A single service is returned whatever its type; among several, the first of type f
			// wins, and if none is of type f the result is null.
			if( funcServices.size() == 1 ) {
				service = funcServices.get(0);
			}else {
				for( int i=0; i<funcServices.size(); i++ ) {
					if( SERVICE_FUNCTION.equals(funcServices.get(i).type) ) {
						service = funcServices.get(i);
						break;
					}
				}
			}
		}
		return service == null ? null : service.code;
	}
	
	public static synchronized void registerMyServices( HttpSession session, String function ) {
		Map<String, Service> services = (Map<String, ServiceManager.Service>) session.getAttribute(SESSION_SERVICES);
		if( services == null ) {
			services = new HashMap<String, ServiceManager.Service>();
			session.setAttribute(SESSION_SERVICES, services);
		}
		
		List<Service> funServices = getFunctions( function );
		if( funServices != null ) {
			Service s;
			for (int i=0; i<funServices.size(); i++) {
				s = funServices.get(i);
				services.put(s.code, s);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public static Service checkMyService( String code ){
		// Mode 1 checks against every loaded service, so any registered code is returned as found;
		// other modes see only codes registered into this session and need a request bound to the
		// thread.
		Map<String, Service> services = mode == 1 ? service_map : (Map<String, ServiceManager.Service>) ( (ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest().getSession().getAttribute(SESSION_SERVICES);
		Service s = null;
		if( services != null ) {
			s = services.get(code);
		}
		
		if( s == null ) {
			s = ServiceManager.getService(code);
			if(s != null ) {
				// A code not in the map is allowed only when its function is "*", as JSP-scanned
				// services are; an unknown code returns null.
				s = "*".equals(s.function) ? s : Service.ACCESS_DENIED;
			}
		}
		
		return s;
	}
	
	public static boolean hasMyService( String code ) {
		if( code == null ) {
			return true;
		}
		Service s = checkMyService(code);
		return s != null && s != Service.ACCESS_DENIED;
	}
	
	public static List<Service> getFunctions( String function ) {
		return function_map.get(function);
	}
}
