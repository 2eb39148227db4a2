package app.index;

import android.content.Context;

import app.util.StringUtils;
import app.log.Log2;
import app.persist.ItemStore;

import com.weldavia.archive.Sasset;
import com.weldavia.client.model.ServerAsset;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the list of sassets
 */
public class SassetIndex extends ItemStore {

    private static SassetIndex instance;

    /**
     * Unlike the other indexes, this store is keyed by an app directory rather than a user id.
     */
    public static SassetIndex create(Context context, String appDirectory) {
        if (instance == null) {
            instance = new SassetIndex(context, appDirectory);
        }
        return instance;
    }

    public static SassetIndex getInstance() {
        return instance;
    }

    private SassetIndex(Context context, String appDirectory) {
        super(context, Sasset.class, appDirectory, "sassets.json", "sassets");
    }

    @Override
    public void release() {
        super.release();
        instance = null;
    }

    private List findAssetsByType(int type) {
        // generic finder for assets of a given type
        List assets = new ArrayList();
        // Reads through getInstance() rather than this. Only transferred sassets with a valid uri
        // are returned.
        for ( Sasset sasset : (List<Sasset>) SassetIndex.getInstance().getItems() ) {
            if ( sasset.getAsset().getType() == type && sasset.isTransferred() && StringUtils.isValid(sasset.getUri()) ) {
                assets.add(sasset);
            }
        }
        return assets;
    }

    public List getKindTwoAssets() {
        return findAssetsByType( 2 );
    }

    public List getKindThreeAssets() {
        return findAssetsByType( 3 );
    }

    /**
     * Syncs the list of sassets from the server
     */
    public void refreshSassets(List assets) {
        boolean changed = false;

        // look for sassets to remove
        List<Sasset> selected = new ArrayList<>();
        for ( Sasset sasset : (List<Sasset>) items ) {
            // find the matching server asset
            boolean found = false;
            // A matching sasset is updated in place and saved only if updateAsset reports a
            // change. These updates never set changed, so they don't rewrite the index.
            for ( ServerAsset serverAsset : (List<ServerAsset>) assets) {
                if ( serverAsset.getUid().equals(sasset.getId()) ) {
                    if ( sasset.updateAsset(serverAsset) ) {
                        sasset.save();
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                selected.add(sasset);
                // The local file is deleted before the entry is removed from the index. An empty
                // server list therefore removes every sasset and its file.
                StringUtils.deleteFile( sasset.getUri() ); // delete the file
            }
        }
        // remove sassets missing from the server list
        int count = selected.size();
        if (count > 0) {
            changed = true;
        }
        if ( changed ) {
            Log2.debug("SassetIndex", "removing " + selected.size() + " sassets");
            removeAll(selected);
        }
        // add any missing sasset that have not been previously acquired
        for ( ServerAsset serverAsset : (List<ServerAsset>) assets) {
            Sasset sasset = (Sasset)findById( serverAsset.getUid() );
            if (sasset == null) {
                // not found so add it
                sasset = new Sasset(serverAsset);
                sasset.save();                   // save the new sasset item
                items.add(0,sasset);
                changed = true;
            }
        }
        if ( changed ) {
            saveIndex();
        }
    }

}
