/*
 * Singleton Firebase ObjectEncoder declaring four protobuf fields for an error event: errorCode at
 * tag 1, isColdCall at tag 2, imageInfo at tag 3 and options at tag 4. The descriptors are built
 * once in the static initializer. Tags are per message: imageInfo is tag 3 here but tag 2 in the
 * detector event encoder.
 */
package vision.logging;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

final class ErrorEventEncoder implements ObjectEncoder {
    static final ErrorEventEncoder INSTANCE = new ErrorEventEncoder();
    private static final FieldDescriptor errorCodeDescriptor;
    private static final FieldDescriptor imageInfoDescriptor;
    private static final FieldDescriptor isColdCallDescriptor;
    private static final FieldDescriptor optionsDescriptor;

    static {
        errorCodeDescriptor = FieldDescriptor.builder("errorCode").withProperty(new AtProtobuf().tag(1).build()).build();
        isColdCallDescriptor = FieldDescriptor.builder("isColdCall").withProperty(new AtProtobuf().tag(2).build()).build();
        imageInfoDescriptor = FieldDescriptor.builder("imageInfo").withProperty(new AtProtobuf().tag(3).build()).build();
        optionsDescriptor = FieldDescriptor.builder("options").withProperty(new AtProtobuf().tag(4).build()).build();
    }

    /**
     * Private so INSTANCE stays the single shared encoder.
     */
    private ErrorEventEncoder() {
    }

    @Override
    public final void encode(Object value, Object context) {
        // Null input is rejected before the context cast.
        Preconditions.checkNotNull(value);
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) context;
        throw null;
    }
}
