/*
 * Response type that declares no fields of its own.
 */
package com.oblelio.android.api.responses;

public class AXGenericResponse {
}
