/*
 * Holds the four immutable connection settings (service URL, repository, user, password) that
 * DocumentumItFacade is built from in the tests.
 */
package com.telnotra.dctm.gui;

/**
 * The connection settings of a Documentum REST service.
 */
public class DocumentumDto {
	private final String wsUrl;
	private final String repository;
	private final String user;
	private final String password;

	public DocumentumDto(String wsUrl, String repository, String user, String password) {
		this.wsUrl = wsUrl;
		this.repository = repository;
		this.user = user;
		this.password = password;
	}

	public String getWsUrl() {
		return wsUrl;
	}

	public String getRepository() {
		return repository;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
