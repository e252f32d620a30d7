// Stand-in for Apache Cordova 2's CordovaInterface (no release with it is served): the activity that hosts a Cordova view.
package org.apache.cordova;

/**
 * Empty here; Cordova's interface declares getActivity and more.
 */
public interface CordovaInterface {
}
