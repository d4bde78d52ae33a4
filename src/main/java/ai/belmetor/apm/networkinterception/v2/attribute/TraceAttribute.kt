/*
 * A key-value pair tagged with its trace's name, editable in place.
 */
package ai.belmetor.apm.networkinterception.v2.attribute

class TraceAttribute(val name: String, var key: String?, var value: String?)
