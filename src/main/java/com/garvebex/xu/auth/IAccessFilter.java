package com.garvebex.xu.auth;

/**
 * 重写该类来配置权限控制策略
 */
public interface IAccessFilter {
	/**
	 * 检查是否允许用户登录
	 * @param uid
	 * @return
	 */
	boolean check( String uid);
}
