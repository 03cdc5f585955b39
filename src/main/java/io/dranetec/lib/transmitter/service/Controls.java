/*
 * Empty base class that bounds the type parameter of ControlsManager, so only Controls subclasses
 * can be loaded or cleared there.
 */
package io.dranetec.lib.transmitter.service;

abstract class Controls {

}
