/*
 * Keeps one shared store of Project items together with a static Moshi adapter for Project JSON.
 * create builds the instance and then initMapper, which registers Asset.AssetAdapter and fills its
 * static per-type adapter fields from the same Moshi so nested assets of each kind can be read and
 * written. toJson and loadProject use that mapper, so create must have run. The configureBuilder
 * and configure overrides give the base store's own Moshi the same setup. Projects get a fresh id
 * as their folder, can be swapped in place, and removal also deletes the folder.
 */
package app.index;

import android.content.Context;

import app.audio.FileLocator;
import app.ids.IdGenerator;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import app.log.Log2;
import app.persist.ItemStore;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Filter;
import com.weldavia.archive.project.Image;
import com.weldavia.archive.project.Lottie;
import com.weldavia.archive.project.Media;
import com.weldavia.archive.project.Overlay;
import com.weldavia.archive.project.Pip;
import com.weldavia.archive.project.Preroll;
import com.weldavia.archive.project.Project;
import com.weldavia.archive.project.Speech;
import com.weldavia.archive.project.Subtitle;

import java.io.IOException;

/**
 * Manages the list of projects
 */
public class ProjectIndex extends ItemStore {

    private static ProjectIndex instance;

    /**
     * The mapper is built only alongside a new instance; after release a later create builds it
     * again.
     */
    public static ProjectIndex create(Context context, String userId) {
        if (instance == null) {
            instance = new ProjectIndex(context, userId);
            // nested adapters
            initMapper();
        }
        return instance;
    }

    public static ProjectIndex getInstance() {
        return instance;
    }

    /**
     * Static and null until the first create.
     */
    private static JsonAdapter mapper;

    private ProjectIndex(Context context, String userId) {
        super(context, Project.class, userId, "projects.json", "projects");
    }

    /**
     * The asset adapter must be added before build, and bindAdapters can only run after build
     * because it asks the built Moshi for adapters.
     */
    private static void initMapper() {
        Moshi.Builder builder = new Moshi.Builder();
        addAssetAdapter(builder);
        Moshi jsonMapper = builder.build();
        bindAdapters(jsonMapper);
        mapper = jsonMapper.adapter(Project.class);
    }

    /**
     * These are static fields shared by every AssetAdapter, so whichever Moshi was bound last
     * supplies the nested adapters for all users of it.
     */
    public static void bindAdapters(Moshi jsonMapper) {
        Asset.AssetAdapter.mediaAdapter = jsonMapper.adapter(Media.class);
        Asset.AssetAdapter.imageAdapter = jsonMapper.adapter(Image.class);
        Asset.AssetAdapter.prerollAdapter = jsonMapper.adapter(Preroll.class);
        Asset.AssetAdapter.filterAdapter = jsonMapper.adapter(Filter.class);
        Asset.AssetAdapter.subtitleAdapter = jsonMapper.adapter(Subtitle.class);
        Asset.AssetAdapter.speechAdapter = jsonMapper.adapter(Speech.class);
        Asset.AssetAdapter.overlayAdapter = jsonMapper.adapter(Overlay.class);
        Asset.AssetAdapter.pipAdapter = jsonMapper.adapter(Pip.class);
        Asset.AssetAdapter.lottieAdapter = jsonMapper.adapter(Lottie.class);
    }

    public static void addAssetAdapter(Moshi.Builder builder) {
        builder.add(new Asset.AssetAdapter<>());
    }

    public String getDefaultTitle() {
        return context.getResources().getString(R.string.default_project_title);
    }

    public String toJson(Project project) {
        return mapper.toJson(project);
    }

    /**
     * Swaps the stored reference so later lookups return the new object. When no project has that
     * id the list is left unchanged, but the project is still passed to saveItem.
     */
    public void replaceProject(Project project) {
        Project exist = (Project)findById(project.getId());
        if (exist != null) {
            int index = items.indexOf(exist);
            if (index != -1) {
                items.set(index, project);             // replace the project reference for the updated one
            }
            else {
                // Reached only when findById returned an object that indexOf cannot find in items.
                Log2.warn("ProjectIndex", "Project not found while swapping");
            }
        }
        saveItem(project);
    }

    @Override
    public void configure(Moshi jsonMapper) {
        bindAdapters(jsonMapper);
    }

    @Override
    protected void configureBuilder(Moshi.Builder builder) {
        addAssetAdapter(builder);
    }

    /**
     * An unknown id does nothing. The project leaves the store before its folder is deleted, with
     * isExternal passed along to the delete.
     */
    @Override
    public void removeById(String id) {
        Project project = (Project)findById(id);
        if (project != null) {
            super.remove(project);
            // delete the project folder
            Log2.debug("ProjectIndex", "deleting project " + project.getFolder());
            FileLocator.deleteProject(project.getFolder(), project.isExternal());
        }
    }

    @Override
    public void release() {
        super.release();
        instance = null;
    }

    public Project createDefaultProject() {
        return createProject(getDefaultTitle());
    }

    /**
     * The folder name comes from IdGenerator.newId, so each new project gets its own folder.
     */
    public Project createProject(String title) {
        String folder = IdGenerator.newId();
        Project project = new Project(folder, title);
        Log2.debug("ProjectIndex", "createProject in " + project.getFolder());
        super.add(project);
        return project;
    }

    /**
     * Throws IOException on malformed JSON.
     */
    public Project loadProject(String json) throws IOException {
        return (Project) mapper.fromJson(json);
    }
}
