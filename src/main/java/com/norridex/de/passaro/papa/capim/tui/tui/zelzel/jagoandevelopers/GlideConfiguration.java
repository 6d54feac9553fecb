package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a
{

    public GlideConfiguration()
    {
    }

    @Override
    public final void a(f_2 builder)
    {
        // Makes Glide prefer 32-bit ARGB_8888 decoding for every load built here.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
