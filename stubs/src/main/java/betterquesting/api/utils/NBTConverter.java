// Stand-in for BetterQuesting (host, not served): the quest database holds quests and their progress.
package betterquesting.api.utils;

import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagByte;
import net.minecraft.nbt.NBTTagByteArray;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagInt;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagLong;
import net.minecraft.nbt.NBTTagShort;
import net.minecraft.nbt.NBTTagString;

/** Reads BetterQuesting's JSON form of NBT, where a key "name:id" carries the tag type id. */
public final class NBTConverter {
    private NBTConverter() {}

    public static NBTTagCompound JSONtoNBT_Object(JsonObject json, NBTTagCompound tags, boolean format) {
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String key = entry.getKey();
            int type = -1;
            int split = key.lastIndexOf(':');
            if (format && split > 0) {
                try {
                    type = Integer.parseInt(key.substring(split + 1));
                    key = key.substring(0, split);
                } catch (NumberFormatException ignored) {
                    type = -1;
                }
            }
            NBTBase tag = toTag(entry.getValue(), type, format);
            if (tag != null) tags.func_74782_a(key, tag);
        }
        return tags;
    }

    private static NBTBase toTag(JsonElement value, int type, boolean format) {
        if (type < 0) type = infer(value);
        switch (type) {
            case 1: return new NBTTagByte(value.getAsByte());
            case 2: return new NBTTagShort(value.getAsShort());
            case 3: return new NBTTagInt(value.getAsInt());
            case 4: return new NBTTagLong(value.getAsLong());
            case 5: return new NBTTagFloat(value.getAsFloat());
            case 6: return new NBTTagDouble(value.getAsDouble());
            case 8: return new NBTTagString(value.getAsString());
            case 10: return value.isJsonObject() ? JSONtoNBT_Object(value.getAsJsonObject(), new NBTTagCompound(), format) : null;
            case 7: case 11: {
                JsonArray array = value.getAsJsonArray();
                byte[] bytes = new byte[array.size()];
                int[] ints = new int[array.size()];
                for (int i = 0; i < array.size(); i++) { bytes[i] = array.get(i).getAsByte(); ints[i] = array.get(i).getAsInt(); }
                return type == 7 ? new NBTTagByteArray(bytes) : new NBTTagIntArray(ints);
            }
            case 9: {
                NBTTagList list = new NBTTagList();
                if (value.isJsonArray()) {
                    for (JsonElement element : value.getAsJsonArray()) append(list, toTag(element, -1, format));
                } else if (value.isJsonObject()) {
                    // Indexed form: {"0:10": {...}, "1:10": {...}}.
                    NBTTagCompound indexed = JSONtoNBT_Object(value.getAsJsonObject(), new NBTTagCompound(), format);
                    for (int i = 0; indexed.func_74764_b(String.valueOf(i)); i++) append(list, indexed.func_74781_a(String.valueOf(i)));
                }
                return list;
            }
            default: return null;
        }
    }

    private static void append(NBTTagList list, NBTBase tag) {
        if (tag != null) list.func_74742_a(tag);
    }

    private static int infer(JsonElement value) {
        if (value.isJsonObject()) return 10;
        if (value.isJsonArray()) return 9;
        if (!value.isJsonPrimitive()) return -1;
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) return 1;
        if (primitive.isString()) return 8;
        double number = primitive.getAsDouble();
        return number == Math.rint(number) ? (Math.abs(number) <= Integer.MAX_VALUE ? 3 : 4) : 6;
    }
}
