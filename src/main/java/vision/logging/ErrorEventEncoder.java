package vision.logging;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

/**
 * Stateless encoder shared through INSTANCE; its four descriptors give fixed proto tags to the
 * error event fields.
 */
final class ErrorEventEncoder implements ObjectEncoder {
    static final ErrorEventEncoder INSTANCE = new ErrorEventEncoder();
    private static final FieldDescriptor errorCodeDescriptor;
    private static final FieldDescriptor imageInfoDescriptor;
    private static final FieldDescriptor isColdCallDescriptor;
    private static final FieldDescriptor optionsDescriptor;

    static {
    // Tags 1 to 4 follow the order of the declarations below; each must stay unique and unchanged
    // so encoded events stay readable.
    String str = "errorCode";
        AtProtobuf tagBuilder = new AtProtobuf();
        tagBuilder.tag(1);
        errorCodeDescriptor = FieldDescriptor.builder(str).withProperty(tagBuilder.build()).build();
        // The cold call field gets tag 2, between the error code and the image info.
        String str2 = "isColdCall";
        AtProtobuf tagBuilder2 = new AtProtobuf();
        tagBuilder2.tag(2);
        isColdCallDescriptor = FieldDescriptor.builder(str2).withProperty(tagBuilder2.build()).build();
        String str3 = "imageInfo";
        AtProtobuf tagBuilder3 = new AtProtobuf();
        tagBuilder3.tag(3);
        imageInfoDescriptor = FieldDescriptor.builder(str3).withProperty(tagBuilder3.build()).build();
        String str4 = "options";
        AtProtobuf tagBuilder4 = new AtProtobuf();
        tagBuilder4.tag(4);
        optionsDescriptor = FieldDescriptor.builder(str4).withProperty(tagBuilder4.build()).build();
    }

    private ErrorEventEncoder() {
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        // A null value fails here, before the context cast is reached.
        Preconditions.checkNotNull(obj);
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        throw null;
    }
}
