package com.openfeint.api.resource;

/**
 * STAND-IN for OpenFeint's logged-in user (a defunct service, not rebuilt).
 */
public class CurrentUser {
}
