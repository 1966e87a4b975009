/*
 * Mutable holder for a PID options request's Opts values, each "" until it is set.
 */
package com.lordafen.scandata.xml

/** The Opts values of a PID options request. */
class FormXML {
    var fCount = ""
    var fType = ""
    var format = ""
    var posh = ""
    var timeout = ""
    var wadh = ""
    var env = ""
}
