/*
 * Declares an interface with no methods, so implementing it requires nothing.
 */
package com.melrolio.DrDavidJeremiahMessages;

public interface CacheListener {
}
