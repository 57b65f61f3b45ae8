// Stand-in for the Umeng share SDK's UMediaObject: what a share can carry.
package com.umeng.socialize.media;

public abstract class UMediaObject {
}
