/*
 * Sends a webpage link with a title, a description and the app logo as thumbnail to WeChat through
 * its open SDK, choosing chat or timeline by a flag. The constructor creates the IWXAPI once per
 * instance, and each share reuses it. Response is a Parcelable BaseResp carrier whose fields are
 * written and read in one fixed order.
 */
package com.elrevex.enterprisehouse100.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrevex.enterprisehouse100.R;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class WXShare {

    private final Context context;
    private final IWXAPI api;
    private WXShareListener listener;

    public WXShare(Context context) {
        api = WXAPIFactory.createWXAPI(context,"YOUR_WECHAT_APP_ID");
        this.context = context;
    }

    /**
     * flag 0 targets a chat session and any other value the timeline. The transaction is the
     * current time in milliseconds, and this instance is returned so calls can be chained.
     */
    public WXShare shareWebpage(int flag,Context context,String url,String title,String description){
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        // The logo is loaded through the context passed to this method, not the constructor's.
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.mylogo);
        msg.setThumbImage(compressThumb(bmp));
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
        return this;
    }

    private Bitmap compressThumb(Bitmap bmp) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int quality = 100;
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, os);
        // 缩略图大于400KB时逐步降低质量重新压缩
        while (os.toByteArray().length / 1024 > 400) {
            os.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, os);
            quality -= 10;
        }
        // Returns the final JPEG bytes decoded into a new Bitmap.
        return BitmapFactory.decodeStream(new ByteArrayInputStream(os.toByteArray()), null, null);
    }


    public void setListener(WXShareListener listener) {
        this.listener = listener;
    }

    public interface WXShareListener {
    }

    public static class Response extends BaseResp implements Parcelable {

        public int code;
        public String text;
        public String extraInfo;
        public String extraData;
        private int type;
        private boolean valid;

        @Override
        public int getType() {
            return type;
        }

        @Override
        public boolean checkArgs() {
            // Reports the stored valid flag rather than checking any field.
            return valid;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the read order in the Parcel constructor; valid travels
            // as one byte, 1 for true.
            dest.writeInt(this.code);
            dest.writeString(this.text);
            dest.writeString(this.extraInfo);
            dest.writeString(this.extraData);
            dest.writeInt(this.type);
            dest.writeByte(this.valid ? (byte) 1 : (byte) 0);
        }

        protected Response(Parcel in) {
            this.code = in.readInt();
            this.text = in.readString();
            this.extraInfo = in.readString();
            this.extraData = in.readString();
            this.type = in.readInt();
            this.valid = in.readByte() != 0;
        }

        /**
         * Lets Android rebuild Response objects, and arrays of them, from a Parcel.
         */
        public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
            @Override
            public Response createFromParcel(Parcel source) {return new Response(source);}

            @Override
            public Response[] newArray(int size) {return new Response[size];}
        };
    }

}
