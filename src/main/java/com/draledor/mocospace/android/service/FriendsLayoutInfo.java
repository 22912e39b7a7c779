/*
 * Bundles three package-visible int ids, named for an image, a text and a linear layout.
 */
package com.draledor.mocospace.android.service;

class FriendsLayoutInfo
{
  int imageId;
  int textId;
  int linearLayoutId;

  FriendsLayoutInfo(int imageId, int textId, int linearLayoutId)
  {
    this.imageId = imageId;
    this.textId = textId;
    this.linearLayoutId = linearLayoutId;
  }


}
