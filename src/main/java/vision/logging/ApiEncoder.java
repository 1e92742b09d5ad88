/*
 * Singleton Firebase ObjectEncoder that declares one protobuf field, named api with wire tag 1.
 * The descriptor is built once when the class loads and is shared by every use of INSTANCE.
 */
package vision.logging;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

final class ApiEncoder implements ObjectEncoder {
    static final ApiEncoder INSTANCE = new ApiEncoder();
    private static final FieldDescriptor apiDescriptor;

    static {
        apiDescriptor = FieldDescriptor.builder("api").withProperty(new AtProtobuf().tag(1).build()).build();
    }

    private ApiEncoder() {
    }

    @Override
    public final void encode(Object value, Object context) {
        // A null value is rejected before the context is touched.
        Preconditions.checkNotNull(value);
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) context;
        throw null;
    }
}
