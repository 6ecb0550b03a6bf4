/* Stand-in for DataFixerUpper's DynamicOps: names the format a codec writes. */
package com.mojang.serialization;

public interface DynamicOps<T> {
}
