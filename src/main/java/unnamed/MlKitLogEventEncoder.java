/*
 * Turns one zzkn log event into a record of 66 named, numbered fields written to a Firebase
 * ObjectEncoderContext. The static initializer builds one FieldDescriptor per field. Each one
 * pairs a field name with an integer tag, which is passed through a new zzdf, and is kept in a
 * public constant. encode then goes through the same descriptors in the same order and hands each
 * to the context with a value. Only six fields take their values from zzkn getters; the other
 * sixty are written as explicit nulls. encode keeps no state between calls, so the shared INSTANCE
 * can handle every event.
 */
package unnamed;

import com.google.android.gms.internal.mlkit_vision_barcode.zzdf;
import com.google.android.gms.internal.mlkit_vision_barcode.zzkn;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

/**
 * Implements the Firebase encoders ObjectEncoder contract for the pair (zzkn,
 * ObjectEncoderContext). All descriptors are public static final, so any code in the program can
 * read them, and their values stay fixed once the static initializer has run.
 */
public final class MlKitLogEventEncoder implements ObjectEncoder {
    /**
     * encode reads only its arguments and the static descriptors and writes no fields of this
     * class, so one instance is enough for every call.
     */
    public static final MlKitLogEventEncoder INSTANCE = new MlKitLogEventEncoder();
    /**
     * Tag 1. The tags assigned below cover 1 through 69, except 38, 41 and 43, and no two
     * descriptors share a tag. A new field therefore needs one of those unused numbers, or 70 and
     * up, to stay distinct.
     */
    public static final FieldDescriptor systemInfoDescriptor;
    public static final FieldDescriptor eventNameDescriptor;
    /**
     * Tag 37 although it is declared third. Declaration order, static-block order and encode call
     * order are identical throughout the class, while tag order is not: it runs 1, 2, 37, 61, 3,
     * 20, 4 and so on.
     */
    public static final FieldDescriptor isThickClientDescriptor;
    /**
     * Tag 61. This is one of the six fields that encode fills from a zzkn getter rather than with
     * null.
     */
    public static final FieldDescriptor clientTypeDescriptor;
    /**
     * The event fields start here. Of all of them, only the three tagged 7, 58 and 33 ever receive
     * a non-null value in encode.
     */
    public static final FieldDescriptor modelDownloadLogEventDescriptor;
    public static final FieldDescriptor customModelLoadLogEventDescriptor;
    public static final FieldDescriptor customModelInferenceLogEventDescriptor;
    public static final FieldDescriptor customModelCreateLogEventDescriptor;
    public static final FieldDescriptor onDeviceFaceDetectionLogEventDescriptor;
    public static final FieldDescriptor onDeviceFaceLoadLogEventDescriptor;
    public static final FieldDescriptor onDeviceTextDetectionLogEventDescriptor;
    /**
     * Tag 7, filled in encode from zzd().
     */
    public static final FieldDescriptor onDeviceBarcodeDetectionLogEventDescriptor;
    /**
     * Tag 58, filled in encode from zze(). It sits next to tag 7 in every sequence, even though
     * its number is far higher.
     */
    public static final FieldDescriptor onDeviceBarcodeLoadLogEventDescriptor;
    public static final FieldDescriptor onDeviceImageLabelCreateLogEventDescriptor;
    public static final FieldDescriptor onDeviceImageLabelLoadLogEventDescriptor;
    public static final FieldDescriptor onDeviceImageLabelDetectionLogEventDescriptor;
    public static final FieldDescriptor onDeviceObjectCreateLogEventDescriptor;
    public static final FieldDescriptor onDeviceObjectLoadLogEventDescriptor;
    public static final FieldDescriptor onDeviceObjectInferenceLogEventDescriptor;
    public static final FieldDescriptor onDevicePoseDetectionLogEventDescriptor;
    public static final FieldDescriptor onDeviceSegmentationLogEventDescriptor;
    public static final FieldDescriptor onDeviceSmartReplyLogEventDescriptor;
    public static final FieldDescriptor onDeviceLanguageIdentificationLogEventDescriptor;
    public static final FieldDescriptor onDeviceTranslationLogEventDescriptor;
    public static final FieldDescriptor cloudFaceDetectionLogEventDescriptor;
    public static final FieldDescriptor cloudCropHintDetectionLogEventDescriptor;
    public static final FieldDescriptor cloudDocumentTextDetectionLogEventDescriptor;
    public static final FieldDescriptor cloudImagePropertiesDetectionLogEventDescriptor;
    public static final FieldDescriptor cloudImageLabelDetectionLogEventDescriptor;
    public static final FieldDescriptor cloudLandmarkDetectionLogEventDescriptor;
    public static final FieldDescriptor cloudLogoDetectionLogEventDescriptor;
    public static final FieldDescriptor cloudSafeSearchDetectionLogEventDescriptor;
    public static final FieldDescriptor cloudTextDetectionLogEventDescriptor;
    public static final FieldDescriptor cloudWebSearchDetectionLogEventDescriptor;
    public static final FieldDescriptor automlImageLabelingCreateLogEventDescriptor;
    public static final FieldDescriptor automlImageLabelingLoadLogEventDescriptor;
    public static final FieldDescriptor automlImageLabelingInferenceLogEventDescriptor;
    public static final FieldDescriptor isModelDownloadedLogEventDescriptor;
    public static final FieldDescriptor deleteModelLogEventDescriptor;
    /**
     * The aggregated group uses tags 30 to 36, then 46 and 47.
     */
    public static final FieldDescriptor aggregatedAutomlImageLabelingInferenceLogEventDescriptor;
    public static final FieldDescriptor aggregatedCustomModelInferenceLogEventDescriptor;
    public static final FieldDescriptor aggregatedOnDeviceFaceDetectionLogEventDescriptor;
    /**
     * Tag 33, filled in encode from zza(). Every other field of the aggregated group is written as
     * null.
     */
    public static final FieldDescriptor aggregatedOnDeviceBarcodeDetectionLogEventDescriptor;
    public static final FieldDescriptor aggregatedOnDeviceImageLabelDetectionLogEventDescriptor;
    public static final FieldDescriptor aggregatedOnDeviceObjectInferenceLogEventDescriptor;
    public static final FieldDescriptor aggregatedOnDeviceTextDetectionLogEventDescriptor;
    public static final FieldDescriptor aggregatedOnDevicePoseDetectionLogEventDescriptor;
    public static final FieldDescriptor aggregatedOnDeviceSegmentationLogEventDescriptor;
    /**
     * Tag 69, the highest tag in use, yet it is declared ahead of fields with lower tags such as
     * 42 and 68.
     */
    public static final FieldDescriptor pipelineAccelerationInferenceEventsDescriptor;
    public static final FieldDescriptor remoteConfigLogEventDescriptor;
    public static final FieldDescriptor inputImageConstructionLogEventDescriptor;
    public static final FieldDescriptor leakedHandleEventDescriptor;
    public static final FieldDescriptor cameraSourceLogEventDescriptor;
    public static final FieldDescriptor imageLabelOptionalModuleLogEventDescriptor;
    public static final FieldDescriptor languageIdentificationOptionalModuleLogEventDescriptor;
    /**
     * Tag 60, placed between the fields tagged 54 and 55.
     */
    public static final FieldDescriptor faceDetectionOptionalModuleLogEventDescriptor;
    public static final FieldDescriptor nlClassifierOptionalModuleLogEventDescriptor;
    public static final FieldDescriptor nlClassifierClientLibraryLogEventDescriptor;
    public static final FieldDescriptor accelerationAllowlistLogEventDescriptor;
    public static final FieldDescriptor toxicityDetectionCreateEventDescriptor;
    public static final FieldDescriptor toxicityDetectionLoadEventDescriptor;
    public static final FieldDescriptor toxicityDetectionInferenceEventDescriptor;
    public static final FieldDescriptor barcodeDetectionOptionalModuleLogEventDescriptor;
    public static final FieldDescriptor customImageLabelOptionalModuleLogEventDescriptor;
    public static final FieldDescriptor codeScannerScanApiEventDescriptor;
    /**
     * Tag 68. This field comes last in declaration, in static initialization and in encode.
     */
    public static final FieldDescriptor codeScannerOptionalModuleEventDescriptor;

    // Each descriptor carries its field tag as a property.
    static {
        // One builder variable and one zzdf variable are reassigned for each of the 66 fields.
        // Nothing left from an earlier field is read after reassignment, so each descriptor is
        // built only from its own name and tag.
        FieldDescriptor.Builder builder;
        zzdf property;

        // Every block below repeats four steps. It starts a builder with the field name, creates a
        // new zzdf, gives it the tag through zza, and attaches the result of zzb() with
        // withProperty before calling build. In this block the name "systemInfo" and tag 1 end up
        // in systemInfoDescriptor.
        builder = FieldDescriptor.builder("systemInfo");
        // A new zzdf is created for every descriptor rather than shared, so each zzb() call
        // follows exactly one zza call on the same object.
        property = new zzdf();
        property.zza(1);
        // Java requires each static final field to be assigned exactly once in this initializer.
        // Removing or duplicating an assignment like this one stops compilation.
        systemInfoDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("eventName");
        property = new zzdf();
        property.zza(2);
        eventNameDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("isThickClient");
        property = new zzdf();
        property.zza(37);
        isThickClientDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("clientType");
        property = new zzdf();
        property.zza(61);
        clientTypeDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("modelDownloadLogEvent");
        property = new zzdf();
        property.zza(3);
        // Tags 3 through 36 are mostly handed out in this run of blocks, mixed with
        // out-of-sequence tags such as 20, 29, 59 and 58.
        modelDownloadLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("customModelLoadLogEvent");
        property = new zzdf();
        property.zza(20);
        customModelLoadLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("customModelInferenceLogEvent");
        property = new zzdf();
        property.zza(4);
        customModelInferenceLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("customModelCreateLogEvent");
        property = new zzdf();
        property.zza(29);
        customModelCreateLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("onDeviceFaceDetectionLogEvent");
        property = new zzdf();
        property.zza(5);
        onDeviceFaceDetectionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("onDeviceFaceLoadLogEvent");
        property = new zzdf();
        property.zza(59);
        onDeviceFaceLoadLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("onDeviceTextDetectionLogEvent");
        property = new zzdf();
        property.zza(6);
        onDeviceTextDetectionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("onDeviceBarcodeDetectionLogEvent");
        property = new zzdf();
        property.zza(7);
        onDeviceBarcodeDetectionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("onDeviceBarcodeLoadLogEvent");
        property = new zzdf();
        property.zza(58);
        onDeviceBarcodeLoadLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("onDeviceImageLabelCreateLogEvent");
        property = new zzdf();
        property.zza(48);
        onDeviceImageLabelCreateLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("onDeviceImageLabelLoadLogEvent");
        property = new zzdf();
        property.zza(49);
        onDeviceImageLabelLoadLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("onDeviceImageLabelDetectionLogEvent");
        property = new zzdf();
        property.zza(18);
        onDeviceImageLabelDetectionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("onDeviceObjectCreateLogEvent");
        property = new zzdf();
        property.zza(26);
        onDeviceObjectCreateLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("onDeviceObjectLoadLogEvent");
        property = new zzdf();
        property.zza(27);
        onDeviceObjectLoadLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("onDeviceObjectInferenceLogEvent");
        property = new zzdf();
        property.zza(28);
        onDeviceObjectInferenceLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("onDevicePoseDetectionLogEvent");
        property = new zzdf();
        property.zza(44);
        onDevicePoseDetectionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("onDeviceSegmentationLogEvent");
        property = new zzdf();
        property.zza(45);
        onDeviceSegmentationLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("onDeviceSmartReplyLogEvent");
        property = new zzdf();
        property.zza(19);
        onDeviceSmartReplyLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("onDeviceLanguageIdentificationLogEvent");
        property = new zzdf();
        property.zza(21);
        onDeviceLanguageIdentificationLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("onDeviceTranslationLogEvent");
        property = new zzdf();
        property.zza(22);
        onDeviceTranslationLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("cloudFaceDetectionLogEvent");
        property = new zzdf();
        property.zza(8);
        cloudFaceDetectionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("cloudCropHintDetectionLogEvent");
        property = new zzdf();
        property.zza(9);
        cloudCropHintDetectionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("cloudDocumentTextDetectionLogEvent");
        property = new zzdf();
        property.zza(10);
        cloudDocumentTextDetectionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("cloudImagePropertiesDetectionLogEvent");
        property = new zzdf();
        property.zza(11);
        cloudImagePropertiesDetectionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("cloudImageLabelDetectionLogEvent");
        property = new zzdf();
        property.zza(12);
        cloudImageLabelDetectionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("cloudLandmarkDetectionLogEvent");
        property = new zzdf();
        property.zza(13);
        cloudLandmarkDetectionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("cloudLogoDetectionLogEvent");
        property = new zzdf();
        property.zza(14);
        cloudLogoDetectionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("cloudSafeSearchDetectionLogEvent");
        property = new zzdf();
        property.zza(15);
        cloudSafeSearchDetectionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("cloudTextDetectionLogEvent");
        property = new zzdf();
        property.zza(16);
        cloudTextDetectionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("cloudWebSearchDetectionLogEvent");
        property = new zzdf();
        property.zza(17);
        cloudWebSearchDetectionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("automlImageLabelingCreateLogEvent");
        property = new zzdf();
        property.zza(23);
        automlImageLabelingCreateLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("automlImageLabelingLoadLogEvent");
        property = new zzdf();
        property.zza(24);
        automlImageLabelingLoadLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("automlImageLabelingInferenceLogEvent");
        property = new zzdf();
        property.zza(25);
        automlImageLabelingInferenceLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("isModelDownloadedLogEvent");
        property = new zzdf();
        property.zza(39);
        // Tags 39 and 40 come here, followed by the aggregated group's 30 to 36. Tag 38 is never
        // assigned in this class.
        isModelDownloadedLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("deleteModelLogEvent");
        property = new zzdf();
        property.zza(40);
        deleteModelLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("aggregatedAutomlImageLabelingInferenceLogEvent");
        property = new zzdf();
        property.zza(30);
        aggregatedAutomlImageLabelingInferenceLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("aggregatedCustomModelInferenceLogEvent");
        property = new zzdf();
        property.zza(31);
        aggregatedCustomModelInferenceLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("aggregatedOnDeviceFaceDetectionLogEvent");
        property = new zzdf();
        property.zza(32);
        aggregatedOnDeviceFaceDetectionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("aggregatedOnDeviceBarcodeDetectionLogEvent");
        property = new zzdf();
        property.zza(33);
        aggregatedOnDeviceBarcodeDetectionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("aggregatedOnDeviceImageLabelDetectionLogEvent");
        property = new zzdf();
        property.zza(34);
        aggregatedOnDeviceImageLabelDetectionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("aggregatedOnDeviceObjectInferenceLogEvent");
        property = new zzdf();
        property.zza(35);
        aggregatedOnDeviceObjectInferenceLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("aggregatedOnDeviceTextDetectionLogEvent");
        property = new zzdf();
        property.zza(36);
        aggregatedOnDeviceTextDetectionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("aggregatedOnDevicePoseDetectionLogEvent");
        property = new zzdf();
        property.zza(46);
        aggregatedOnDevicePoseDetectionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("aggregatedOnDeviceSegmentationLogEvent");
        property = new zzdf();
        property.zza(47);
        aggregatedOnDeviceSegmentationLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("pipelineAccelerationInferenceEvents");
        property = new zzdf();
        // Tag 69 is set here, above every other tag, yet the next block drops back to 42.
        property.zza(69);
        pipelineAccelerationInferenceEventsDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("remoteConfigLogEvent");
        property = new zzdf();
        property.zza(42);
        remoteConfigLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("inputImageConstructionLogEvent");
        property = new zzdf();
        property.zza(50);
        inputImageConstructionLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("leakedHandleEvent");
        property = new zzdf();
        property.zza(51);
        leakedHandleEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("cameraSourceLogEvent");
        property = new zzdf();
        property.zza(52);
        cameraSourceLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("imageLabelOptionalModuleLogEvent");
        property = new zzdf();
        property.zza(53);
        imageLabelOptionalModuleLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("languageIdentificationOptionalModuleLogEvent");
        property = new zzdf();
        property.zza(54);
        languageIdentificationOptionalModuleLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("faceDetectionOptionalModuleLogEvent");
        property = new zzdf();
        // Tag 60 lands between blocks tagged 54 and 55; 41 and 43 never appear.
        property.zza(60);
        faceDetectionOptionalModuleLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("nlClassifierOptionalModuleLogEvent");
        property = new zzdf();
        property.zza(55);
        nlClassifierOptionalModuleLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("nlClassifierClientLibraryLogEvent");
        property = new zzdf();
        property.zza(56);
        nlClassifierClientLibraryLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("accelerationAllowlistLogEvent");
        property = new zzdf();
        property.zza(57);
        accelerationAllowlistLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("toxicityDetectionCreateEvent");
        property = new zzdf();
        property.zza(62);
        toxicityDetectionCreateEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("toxicityDetectionLoadEvent");
        property = new zzdf();
        property.zza(63);
        toxicityDetectionLoadEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("toxicityDetectionInferenceEvent");
        property = new zzdf();
        property.zza(64);
        toxicityDetectionInferenceEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("barcodeDetectionOptionalModuleLogEvent");
        property = new zzdf();
        property.zza(65);
        barcodeDetectionOptionalModuleLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("customImageLabelOptionalModuleLogEvent");
        property = new zzdf();
        property.zza(66);
        customImageLabelOptionalModuleLogEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("codeScannerScanApiEvent");
        property = new zzdf();
        property.zza(67);
        codeScannerScanApiEventDescriptor = builder.withProperty(property.zzb()).build();

        builder = FieldDescriptor.builder("codeScannerOptionalModuleEvent");
        property = new zzdf();
        property.zza(68);
        // This is the last descriptor. After this block every static final field is assigned, so
        // encode can use any of them.
        codeScannerOptionalModuleEventDescriptor = builder.withProperty(property.zzb()).build();
    }

    /**
     * Receives the event and the context as untyped Objects and adds all 66 descriptors, each
     * exactly once, in declaration order. ObjectEncoderContext.add is declared to throw
     * IOException. encode neither catches nor wraps it, so the exception reaches the caller and
     * the remaining fields are not added.
     */
    @Override // com.google.firebase.encoders.Encoder
    public final void encode(Object obj, Object obj2) throws IOException {
        // A ClassCastException is thrown here if obj is not a zzkn. A null obj passes the cast but
        // then fails with NullPointerException at the first getter call, zzf().
        zzkn zzknVar = (zzkn) obj;
        // The same cast rule applies to the context. A null context fails with
        // NullPointerException at the first add, before any field is written.
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        // systemInfo (tag 1) takes zzf() and eventName (tag 2) takes zzc(). Across the method the
        // six getters run once each, in the order zzf, zzc, zzb, zzd, zze, zza.
        objectEncoderContext.add(systemInfoDescriptor, zzknVar.zzf());
        objectEncoderContext.add(eventNameDescriptor, zzknVar.zzc());
        // isThickClient always gets null, like 60 of the 66 fields. The (Object) cast picks the
        // add overload that takes an Object, rather than one of the primitive ones.
        objectEncoderContext.add(isThickClientDescriptor, (Object) null);
        // clientType (tag 61) takes zzb(). The context receives it fourth, between tags 37 and 3,
        // because calls follow declaration order rather than tag order.
        objectEncoderContext.add(clientTypeDescriptor, zzknVar.zzb());
        // From here to the end every add passes null, except the three at tags 7, 58 and 33.
        objectEncoderContext.add(modelDownloadLogEventDescriptor, (Object) null);
        objectEncoderContext.add(customModelLoadLogEventDescriptor, (Object) null);
        objectEncoderContext.add(customModelInferenceLogEventDescriptor, (Object) null);
        objectEncoderContext.add(customModelCreateLogEventDescriptor, (Object) null);
        objectEncoderContext.add(onDeviceFaceDetectionLogEventDescriptor, (Object) null);
        objectEncoderContext.add(onDeviceFaceLoadLogEventDescriptor, (Object) null);
        objectEncoderContext.add(onDeviceTextDetectionLogEventDescriptor, (Object) null);
        // onDeviceBarcodeDetectionLogEvent (tag 7) takes zzd(), and the next call gives tag 58 the
        // value of zze().
        objectEncoderContext.add(onDeviceBarcodeDetectionLogEventDescriptor, zzknVar.zzd());
        objectEncoderContext.add(onDeviceBarcodeLoadLogEventDescriptor, zzknVar.zze());
        objectEncoderContext.add(onDeviceImageLabelCreateLogEventDescriptor, (Object) null);
        objectEncoderContext.add(onDeviceImageLabelLoadLogEventDescriptor, (Object) null);
        objectEncoderContext.add(onDeviceImageLabelDetectionLogEventDescriptor, (Object) null);
        objectEncoderContext.add(onDeviceObjectCreateLogEventDescriptor, (Object) null);
        objectEncoderContext.add(onDeviceObjectLoadLogEventDescriptor, (Object) null);
        objectEncoderContext.add(onDeviceObjectInferenceLogEventDescriptor, (Object) null);
        objectEncoderContext.add(onDevicePoseDetectionLogEventDescriptor, (Object) null);
        objectEncoderContext.add(onDeviceSegmentationLogEventDescriptor, (Object) null);
        objectEncoderContext.add(onDeviceSmartReplyLogEventDescriptor, (Object) null);
        objectEncoderContext.add(onDeviceLanguageIdentificationLogEventDescriptor, (Object) null);
        objectEncoderContext.add(onDeviceTranslationLogEventDescriptor, (Object) null);
        objectEncoderContext.add(cloudFaceDetectionLogEventDescriptor, (Object) null);
        objectEncoderContext.add(cloudCropHintDetectionLogEventDescriptor, (Object) null);
        objectEncoderContext.add(cloudDocumentTextDetectionLogEventDescriptor, (Object) null);
        objectEncoderContext.add(cloudImagePropertiesDetectionLogEventDescriptor, (Object) null);
        objectEncoderContext.add(cloudImageLabelDetectionLogEventDescriptor, (Object) null);
        objectEncoderContext.add(cloudLandmarkDetectionLogEventDescriptor, (Object) null);
        objectEncoderContext.add(cloudLogoDetectionLogEventDescriptor, (Object) null);
        objectEncoderContext.add(cloudSafeSearchDetectionLogEventDescriptor, (Object) null);
        objectEncoderContext.add(cloudTextDetectionLogEventDescriptor, (Object) null);
        objectEncoderContext.add(cloudWebSearchDetectionLogEventDescriptor, (Object) null);
        objectEncoderContext.add(automlImageLabelingCreateLogEventDescriptor, (Object) null);
        objectEncoderContext.add(automlImageLabelingLoadLogEventDescriptor, (Object) null);
        objectEncoderContext.add(automlImageLabelingInferenceLogEventDescriptor, (Object) null);
        objectEncoderContext.add(isModelDownloadedLogEventDescriptor, (Object) null);
        objectEncoderContext.add(deleteModelLogEventDescriptor, (Object) null);
        objectEncoderContext.add(aggregatedAutomlImageLabelingInferenceLogEventDescriptor, (Object) null);
        objectEncoderContext.add(aggregatedCustomModelInferenceLogEventDescriptor, (Object) null);
        objectEncoderContext.add(aggregatedOnDeviceFaceDetectionLogEventDescriptor, (Object) null);
        // aggregatedOnDeviceBarcodeDetectionLogEvent (tag 33) takes zza(), the last value read
        // from zzknVar. Every later add passes null.
        objectEncoderContext.add(aggregatedOnDeviceBarcodeDetectionLogEventDescriptor, zzknVar.zza());
        objectEncoderContext.add(aggregatedOnDeviceImageLabelDetectionLogEventDescriptor, (Object) null);
        objectEncoderContext.add(aggregatedOnDeviceObjectInferenceLogEventDescriptor, (Object) null);
        objectEncoderContext.add(aggregatedOnDeviceTextDetectionLogEventDescriptor, (Object) null);
        objectEncoderContext.add(aggregatedOnDevicePoseDetectionLogEventDescriptor, (Object) null);
        objectEncoderContext.add(aggregatedOnDeviceSegmentationLogEventDescriptor, (Object) null);
        // Tag 69 is written here, before the fields tagged 42 and 50 through 68 that follow it in
        // declaration order.
        objectEncoderContext.add(pipelineAccelerationInferenceEventsDescriptor, (Object) null);
        objectEncoderContext.add(remoteConfigLogEventDescriptor, (Object) null);
        objectEncoderContext.add(inputImageConstructionLogEventDescriptor, (Object) null);
        objectEncoderContext.add(leakedHandleEventDescriptor, (Object) null);
        objectEncoderContext.add(cameraSourceLogEventDescriptor, (Object) null);
        objectEncoderContext.add(imageLabelOptionalModuleLogEventDescriptor, (Object) null);
        objectEncoderContext.add(languageIdentificationOptionalModuleLogEventDescriptor, (Object) null);
        objectEncoderContext.add(faceDetectionOptionalModuleLogEventDescriptor, (Object) null);
        objectEncoderContext.add(nlClassifierOptionalModuleLogEventDescriptor, (Object) null);
        objectEncoderContext.add(nlClassifierClientLibraryLogEventDescriptor, (Object) null);
        objectEncoderContext.add(accelerationAllowlistLogEventDescriptor, (Object) null);
        objectEncoderContext.add(toxicityDetectionCreateEventDescriptor, (Object) null);
        objectEncoderContext.add(toxicityDetectionLoadEventDescriptor, (Object) null);
        objectEncoderContext.add(toxicityDetectionInferenceEventDescriptor, (Object) null);
        objectEncoderContext.add(barcodeDetectionOptionalModuleLogEventDescriptor, (Object) null);
        objectEncoderContext.add(customImageLabelOptionalModuleLogEventDescriptor, (Object) null);
        objectEncoderContext.add(codeScannerScanApiEventDescriptor, (Object) null);
        // The final add, for tag 68. encode ends here with no flush or closing call of its own on
        // the context.
        objectEncoderContext.add(codeScannerOptionalModuleEventDescriptor, (Object) null);
    }
}
