// Stand-in for DataFixerUpper's DynamicOps (written from the mod's calls; not the real implementation).
// The stand-in codecs work on Gson trees; an ops converts its own format to and from them.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface DynamicOps<T> {
    JsonElement toJson(T input);

    T fromJson(JsonElement json);
}
