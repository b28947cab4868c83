/*
 * A JSON entity holding only an id and a name, parsed field by field through readFieldFrom;
 * findByName scans the shared instances list for a matching name while holding that list's lock.
 */
package app.content;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class NamedEntity extends JsonEntity {
    /**
     * Scanned by findByName while holding the list's own monitor.
     */
    public static final ArrayList<NamedEntity> instances = new ArrayList<>();

    public static final Parcelable.Creator<NamedEntity> CREATOR = new ModelCreator<>(NamedEntity.class);

    public String name;

    /**
     * Linear, case-insensitive scan that returns the first match or null; name must not be null
     * since it is the receiver of equalsIgnoreCase, while entries with a null name simply don't
     * match.
     */
    public static NamedEntity findByName(final String name) {
        synchronized (instances) {
            for (NamedEntity e : instances) {
                if(name.equalsIgnoreCase(e.name))
                    return e;
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean readFieldFrom(final String tag, final JsonReader reader, Object value, final HashMap<String, Object> extraFields, final boolean shouldPostParse, final boolean postPersist) throws
            IOException, InstantiationException, IllegalAccessException {
        final EntityField field = EntityField.byTag.get(tag);
        if(field == null) {
            return false;
        }

        // Each result is stored in its field and also written back to value, so extraFields
        // records what was read under the field's tag, key or name.
        switch (field) {
            case ID:
                id = (String) (value = readStringOr(reader, value, id));
                break;

            case NAME:
                name = (String) (value = readStringOr(reader, value, name));
                break;
        }

        if(extraFields != null) {
            extraFields.put(field.tag, value);
        }
        return true;
    }

    public enum EntityField implements Tagged {
        ID("key"),
        NAME("name");

        public static final Map<String, EntityField> byTag = indexByTag(values());

        public final String tag;

        EntityField(final String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }
}
