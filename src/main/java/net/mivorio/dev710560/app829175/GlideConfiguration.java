package net.mivorio.dev710560.app829175;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void
    a(f_2 builder) {
        // Every builder passed to this hook is set to prefer ARGB_8888 decoding.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
