package vision.logging;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

/**
 * Stateless encoder shared through INSTANCE; its one descriptor maps the "api" field to proto tag
 * 1.
 */
final class ApiEncoder implements ObjectEncoder {
    static final ApiEncoder INSTANCE = new ApiEncoder();
    private static final FieldDescriptor apiDescriptor;

    static {
    String str = "api";
        AtProtobuf tagBuilder = new AtProtobuf();
        tagBuilder.tag(1);
        // The tag number, not the name, identifies the field in proto output, so it must stay 1
        // for existing readers.
        apiDescriptor = FieldDescriptor.builder(str).withProperty(tagBuilder.build()).build();
    }

    private ApiEncoder() {
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        Preconditions.checkNotNull(obj);
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        throw null;
    }
}
