/*
 * Declares EmptyItemSource as a ConstantHolder subclass that adds no members.
 */
package ads2

class EmptyItemSource : ConstantHolder()
