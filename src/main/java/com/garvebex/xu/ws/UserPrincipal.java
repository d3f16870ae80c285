/*
 * Principal that carries only a name.
 */
package com.garvebex.xu.ws;

import java.security.Principal;

import javax.security.auth.Subject;

public class UserPrincipal implements Principal{
	
	private String name;

	public UserPrincipal(String name) {
		this.name = name;
	}
	
	@Override
	public boolean implies(Subject subject) {
		// Always false, so this principal implies no Subject.
		return false;
	}

	@Override
	public String getName() {
		return name;
	}

}
