/*
 * Describes the two fields of a zzhh value to the Firebase encoders framework through a single
 * shared encoder. The static initializer pairs each field name with a property from a new zzbe
 * given 1 or 2, so each field gets its own number. encode casts its arguments to zzhh and
 * ObjectEncoderContext.
 */
package unnamed;

import com.google.android.gms.internal.mlkit_common.zzbe;
import com.google.android.gms.internal.mlkit_common.zzhh;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class TensorTypeEncoder implements ObjectEncoder {
    public static final TensorTypeEncoder INSTANCE = new TensorTypeEncoder();
    public static final FieldDescriptor typeDescriptor;
    public static final FieldDescriptor dimsDescriptor;

    static {
        zzbe property;
        FieldDescriptor.Builder builder = FieldDescriptor.builder("type");
        property = new zzbe();
        property.zza(1);
        typeDescriptor = builder.withProperty(property.zzb()).build();
        FieldDescriptor.Builder builder2 = FieldDescriptor.builder("dims");
        property = new zzbe();
        property.zza(2);
        dimsDescriptor = builder2.withProperty(property.zzb()).build();
    }

    @Override
    public final void encode(Object value, Object context) {
        // A value of any other type fails here with ClassCastException.
        zzhh tensorType = (zzhh) value;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) context;
        throw null;
    }
}
