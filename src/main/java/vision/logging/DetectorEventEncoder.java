/*
 * Singleton Firebase ObjectEncoder declaring three protobuf fields for a detector event:
 * inferenceCommonLogEvent at tag 1, imageInfo at tag 2 and detectorOptions at tag 3. The
 * descriptors are static and built once in the class initializer. The tag numbers fix the encoded
 * layout, so changing one changes the bytes produced for that field.
 */
package vision.logging;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

final class DetectorEventEncoder implements ObjectEncoder {
    static final DetectorEventEncoder INSTANCE = new DetectorEventEncoder();
    private static final FieldDescriptor detectorOptionsDescriptor;
    private static final FieldDescriptor imageInfoDescriptor;
    private static final FieldDescriptor inferenceEventDescriptor;

    static {
        inferenceEventDescriptor = FieldDescriptor.builder("inferenceCommonLogEvent").withProperty(new AtProtobuf().tag(1).build()).build();
        imageInfoDescriptor = FieldDescriptor.builder("imageInfo").withProperty(new AtProtobuf().tag(2).build()).build();
        detectorOptionsDescriptor = FieldDescriptor.builder("detectorOptions").withProperty(new AtProtobuf().tag(3).build()).build();
    }

    /**
     * Private constructor leaves INSTANCE as the only encoder of this type.
     */
    private DetectorEventEncoder() {
    }

    @Override
    public final void encode(Object value, Object context) {
        // A null event is rejected up front.
        Preconditions.checkNotNull(value);
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) context;
        throw null;
    }
}
