/*
 * An empty model class with no fields or methods.
 */
package com.ibm.cloud.torrotix.sync.models;

public class IntegrationType {
}
