// Stand-in for the IR code cloud's client (a cloud service): it answers from the small catalogue
// it ships with (com/yaokan/sdk/ir/catalogue.json on the class path: device types, brands, and
// remote controls of a brand and type with their key codes), as the cloud answers from its code
// library. Each request answers on the calling thread, as the SDK's blocking requests do.
package com.yaokan.sdk.ir;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.yaokan.sdk.model.Brand;
import com.yaokan.sdk.model.BrandResult;
import com.yaokan.sdk.model.DeviceType;
import com.yaokan.sdk.model.DeviceTypeResult;
import com.yaokan.sdk.model.MatchRemoteControl;
import com.yaokan.sdk.model.MatchRemoteControlResult;
import com.yaokan.sdk.model.YKError;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class YkanIRInterfaceImpl {
    private static class Catalogue {
        private List<DeviceType> types;
        private List<Brand> brands;
        private List<MatchRemoteControl> remotes;
    }

    private static Catalogue sCatalogue;

    public YkanIRInterfaceImpl(Context context) {
    }

    private static synchronized Catalogue catalogue() {
        if (sCatalogue == null) {
            try (InputStream in = YkanIRInterfaceImpl.class.getResourceAsStream("catalogue.json")) {
                sCatalogue = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Catalogue.class, Feature.SupportNonPublicField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sCatalogue;
    }

    public void getDeviceType(String mac, YKanHttpListener listener) {
        listener.onSuccess(new DeviceTypeResult(catalogue().types));
    }

    /** The brands that have a remote control of this type. */
    public void getBrandsByType(String mac, int tid, YKanHttpListener listener) {
        List<Brand> brands = new ArrayList<>();
        for (Brand brand : catalogue().brands) {
            if (!remotes(brand.getBid(), tid).isEmpty()) {
                brands.add(brand);
            }
        }
        listener.onSuccess(new BrandResult(brands));
    }

    public void getRemoteMatched(String mac, int bid, int tid, YKanHttpListener listener) {
        listener.onSuccess(new MatchRemoteControlResult(remotes(bid, tid)));
    }

    public void getRemoteDetails(String mac, String rid, YKanHttpListener listener) {
        for (MatchRemoteControl remote : catalogue().remotes) {
            if (remote.getRid().equals(rid)) {
                listener.onSuccess(remote);
                return;
            }
        }
        listener.onFail(new YKError("10005", "no remote control " + rid));
    }

    private static List<MatchRemoteControl> remotes(int bid, int tid) {
        List<MatchRemoteControl> found = new ArrayList<>();
        for (MatchRemoteControl remote : catalogue().remotes) {
            if (remote.getBid() == bid && remote.gettId() == tid) {
                found.add(remote);
            }
        }
        return found;
    }
}
