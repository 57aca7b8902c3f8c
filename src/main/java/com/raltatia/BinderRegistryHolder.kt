/*
 * Holds one BinderRegistry, exposed through a read-only property.
 */
package com.raltatia

class BinderRegistryHolder(val binderRegistry: BinderRegistry)
