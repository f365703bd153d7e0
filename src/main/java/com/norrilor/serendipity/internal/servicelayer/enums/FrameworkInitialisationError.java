package com.norrilor.serendipity.internal.servicelayer.enums;

/**
 * Why registering, authenticating or fetching the config failed during initialisation; TEAPOT is
 * the server's refusal (HTTP 418) that starts the registration back-off.
 */
public enum FrameworkInitialisationError {
  AUTHENTICATION_FAIL,
  GET_CONFIG_FAIL,
  REGISTER_FAIL,
  TEAPOT
}
