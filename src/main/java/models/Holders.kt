/*
 * Two simple holders: an untyped context and a string id.
 */
package models

class PluginContextHolder(@JvmField val context: Any?)

class WorkRunnerHolder(@JvmField val id: String)
