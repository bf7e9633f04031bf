// Stand-in for expo-modules-core's module runtime (see README): the members that the module calls,
// and call(), which runs a function by its name with JS-like arguments.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  inline fun <reified A> ModuleDefinition.Function(name: String, crossinline body: (A) -> Any?) {
    functions[name] = { body(arg(it[0])) }
  }

  inline fun <reified A, reified B, reified C, reified D, reified E> ModuleDefinition.Function(
    name: String,
    crossinline body: (A, B, C, D, E) -> Any?
  ) {
    functions[name] = { body(arg(it[0]), arg(it[1]), arg(it[2]), arg(it[3]), arg(it[4])) }
  }

  fun call(name: String, vararg args: Any?): Any? = functions.getValue(name)(args.toList())

  // A JS number arrives as Double; an Int parameter takes it as Int.
  inline fun <reified T> arg(value: Any?) = (if (value is Number && T::class == Int::class) value.toInt() else value) as T
}
