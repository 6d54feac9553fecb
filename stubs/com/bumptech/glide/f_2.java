// Stand-in for Glide's builder under the name the app's code uses: it only holds the decode format.
package com.bumptech.glide;

public class f_2
{
    public com.bumptech.glide.load.DecodeFormat g;
}
