/*
 * Supplies the factory that Glide's request manager retriever calls, so that each request manager
 * it builds is a GlideRequests wired to the given Glide, lifecycle, tree node and context.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.huawei.cv80.printer_huawei.abroad.g.GlideRequests;

final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
  @Override
  public RequestManager build(Glide glide, Lifecycle lifecycle,
      RequestManagerTreeNode treeNode, Context context) {
    return new GlideRequests(glide, lifecycle, treeNode, context);
  }
}
