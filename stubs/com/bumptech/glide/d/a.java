// Stand-in for Glide's module interface under the name the app's code uses; Glide itself is not in the build.
package com.bumptech.glide.d;

public interface a
{
    void a(com.bumptech.glide.f_2 builder);
}
