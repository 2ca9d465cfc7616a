/*
 * Describes the three fields of a zzbx value to the Firebase encoders framework through a single
 * shared encoder. The static initializer runs once, when the class loads, and builds each
 * FieldDescriptor from its name and a property from a new zzbe given 1, 2 or 3. encode casts its
 * arguments to zzbx and ObjectEncoderContext.
 */
package unnamed;

import com.google.android.gms.internal.mlkit_common.zzbe;
import com.google.android.gms.internal.mlkit_common.zzbx;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class InferenceStatsEncoder implements ObjectEncoder {
    public static final InferenceStatsEncoder INSTANCE = new InferenceStatsEncoder();
    public static final FieldDescriptor logEventKeyDescriptor;
    public static final FieldDescriptor eventCountDescriptor;
    public static final FieldDescriptor inferenceDurationStatsDescriptor;

    static {
        zzbe property;
        // Each descriptor gets its own zzbe, so the numbers 1, 2 and 3 stay separate per field.
        FieldDescriptor.Builder builder = FieldDescriptor.builder("logEventKey");
        property = new zzbe();
        property.zza(1);
        logEventKeyDescriptor = builder.withProperty(property.zzb()).build();
        FieldDescriptor.Builder builder2 = FieldDescriptor.builder("eventCount");
        property = new zzbe();
        property.zza(2);
        eventCountDescriptor = builder2.withProperty(property.zzb()).build();
        FieldDescriptor.Builder builder3 = FieldDescriptor.builder("inferenceDurationStats");
        property = new zzbe();
        property.zza(3);
        inferenceDurationStatsDescriptor = builder3.withProperty(property.zzb()).build();
    }

    @Override
    public final void encode(Object value, Object context) {
        // A value of any other type fails here with ClassCastException.
        zzbx stats = (zzbx) value;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) context;
        throw null;
    }
}
