/*
 * Defines an immutable key made of a type, an index and a name, whose version is set to 1 by the
 * constructor and takes part in equality, hashing and the text form.
 */
package app.keys;

import dispatch.IntHelper;
import app.scroll.ViewHelper;

public final class SkuKeys {

	public static final class SkuKey {

		public final int version;

		public SkuKey(int type, int index,
					  String name) {
			this.type = type;
			this.index = index;
			this.name = name;
			this.version = 1;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof SkuKey)) return false;
			SkuKey skuKey = (SkuKey) o;
			// Both this method and hashCode call methods on name, so a key built with a null name
			// throws here.
			return IntHelper.equal(version, skuKey.version)
					&& type == skuKey.type
					&& index == skuKey.index && name.equals(skuKey.name);
		}

		@Override
		public int hashCode() {
			int result = IntHelper.hash(version);
			// Sums the parts, so type 2 and index 3 hash the same as type 3 and index 2; equals
			// still tells such keys apart.
			return name.hashCode() + result + type + index;
		}

		public final  String name;

		public final  int type;
		public final int index;


		@Override
		public String toString() {
			return name +
					"(" + ViewHelper.entityTypeName(version) + ")" +
					" [" + type  + "," + index + "]";
		}
	}
}
