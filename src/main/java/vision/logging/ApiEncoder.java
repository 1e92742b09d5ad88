package vision.logging;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import support.Checks;

/**
 * Stateless encoder shared through INSTANCE; its one descriptor maps the "api" field to proto tag
 * 1.
 */
final class ApiEncoder implements ObjectEncoder {
    static final ApiEncoder INSTANCE = new ApiEncoder();
    private static final FieldDescriptor apiDescriptor;

    static {
    String str = "api";
        ProtoTagBuilder tagBuilder = new ProtoTagBuilder();
        tagBuilder.setTag(1);
        // The tag number, not the name, identifies the field in proto output, so it must stay 1
        // for existing readers.
        apiDescriptor = FieldDescriptor.builder(str).withProperty(tagBuilder.build()).build();
    }

    private ApiEncoder() {
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        Checks.checkNotNull(obj);
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        throw null;
    }
}
