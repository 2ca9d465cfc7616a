/*
 * Provides a shared ObjectEncoder for zzht values, with one field descriptor, identifiedLanguage,
 * built once at class load and tagged with a zzad property set to 1. encode casts its arguments
 * but writes nothing before throwing.
 */
package unnamed;

import com.google.android.gms.internal.mlkit_vision_common.zzad;
import com.google.android.gms.internal.mlkit_vision_common.zzht;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class IdentifiedLanguageEncoder implements ObjectEncoder {
    public static final IdentifiedLanguageEncoder instance = new IdentifiedLanguageEncoder();
    
    public static final FieldDescriptor identifiedLanguageField;

    static {
        FieldDescriptor.Builder builder = FieldDescriptor.builder("identifiedLanguage");
        zzad property = new zzad();
        property.zza(1);
        identifiedLanguageField = builder.withProperty(property.zzb()).build();
    }

    @Override
    public final void encode(Object obj, Object value) {
        // If either argument has another type, these casts throw ClassCastException before the
        // throw below is reached.
        zzht identifiedLanguage = (zzht)obj;
        ObjectEncoderContext context = (ObjectEncoderContext)value;
        // Always fails with a NullPointerException
        throw null;
    }
}
