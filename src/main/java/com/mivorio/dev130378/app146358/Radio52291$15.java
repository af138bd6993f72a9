package com.mivorio.dev130378.app146358;

/**
 * Callback for an expansion of val$item.
 */
final class Radio52291$15
implements Callbacks.Callback {
    final Radio52291 this$0;
    final AudioItem val$item;

    Radio52291$15(Radio52291 radio52291, AudioItem audioItem) {
        this.this$0 = radio52291;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(ExpandResult expandResult) {
        Radio52291.access$3100(this.this$0, this.val$item, expandResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the URL in errorUrl. Other codes are ignored.
        switch (errorCode) {
            case -3: 
            case -1: {
                this.this$0.errorUrl = url;
            }
        }
    }
}
