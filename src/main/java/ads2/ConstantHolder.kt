/*
 * Empty sealed base type; subclasses must share its package and module.
 */
package ads2

sealed class ConstantHolder
