/*
 * Describes the three fields of a zzgx value to the Firebase encoders framework through one shared
 * encoder instance. The static initializer builds each FieldDescriptor from a field name plus a
 * property taken from a fresh zzad given 1, 2 or 3, so each field gets its own number and no
 * property object is reused. encode receives its value and context as Object and casts them to
 * zzgx and ObjectEncoderContext.
 */
package unnamed;

import com.google.android.gms.internal.mlkit_vision_common.zzad;
import com.google.android.gms.internal.mlkit_vision_common.zzgx;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class ConfidenceThresholdsEncoder implements ObjectEncoder {
    /**
     * The single shared instance; the class holds no per-call state.
     */
    public static final ConfidenceThresholdsEncoder INSTANCE = new ConfidenceThresholdsEncoder();
    public static final FieldDescriptor identifyLanguageConfidenceThresholdDescriptor;
    public static final FieldDescriptor identifyAllLanguagesConfidenceThresholdDescriptor;
    public static final FieldDescriptor confidenceThresholdDescriptor;

    static {
        zzad property;
        // The numbers 1 to 3 follow declaration order and differ for each field.
        FieldDescriptor.Builder builder = FieldDescriptor.builder("identifyLanguageConfidenceThreshold");
        property = new zzad();
        property.zza(1);
        identifyLanguageConfidenceThresholdDescriptor = builder.withProperty(property.zzb()).build();
        FieldDescriptor.Builder builder2 = FieldDescriptor.builder("identifyAllLanguagesConfidenceThreshold");
        property = new zzad();
        property.zza(2);
        identifyAllLanguagesConfidenceThresholdDescriptor = builder2.withProperty(property.zzb()).build();
        FieldDescriptor.Builder builder3 = FieldDescriptor.builder("confidenceThreshold");
        property = new zzad();
        property.zza(3);
        confidenceThresholdDescriptor = builder3.withProperty(property.zzb()).build();
    }

    @Override
    public final void encode(Object value, Object context) {
        // A value of any other type fails here with ClassCastException.
        zzgx thresholds = (zzgx) value;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) context;
        throw null;
    }
}
