/*
 * Lets a Class object travel in a Parcel by writing its fully qualified name and loading it again
 * with Class.forName when read. A name that no longer resolves yields null from the creator
 * instead of an instance.
 */
package app.imageloading;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class ClassParcelable implements Parcelable {
    public static final Parcelable.Creator<ClassParcelable> CREATOR = new Parcelable.Creator() {
        @Override // android.os.Parcelable.Creator
        public final Object createFromParcel(Parcel parcel) {
            String className = parcel.readString();
            try {
                // Class.forName loads and initializes the class, so static initializers run on
                // unparceling.
                return new ClassParcelable(Class.forName(className));
            } catch (ClassNotFoundException e) {
                Objects.toString(parcel);
                return null;
            }
        }

        @Override // android.os.Parcelable.Creator
        public final Object[] newArray(int size) {
            return new ClassParcelable[size];
        }
    };
    public final Class<?> clazz;

    public ClassParcelable(Class<?> clazz) {
        this.clazz = clazz;
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        // getName gives binary names such as "a.B$C" for nested classes, which Class.forName
        // accepts back.
        parcel.writeString(this.clazz.getName());
    }
}
