/*
 * Crop editor for a project logo, adding controls for the corner position, the shape, the size and
 * whether the logo is used in the preroll. restoreArguments reads the stored settings and sets the
 * square crop size. loadMedia copies those settings into the controls. createResultBundle reads
 * the controls back and adds them to the parent's result. The size moves in steps of 50 from 100
 * and is linked to the discrete seekbar.
 */
package app.editor;

import android.os.Bundle;
import android.view.View;

import app.audio.DefaultSettings;

import com.feelmatic.trial.R;
import com.weldavia.ui.ViewRadioGroup;
import com.weldavia.ui.ViewSeekbar;
import com.weldavia.ui.ViewSeekbarDiscrete;
import com.theartofdev.edmodo.cropper.CropImageView;

public class FragmentLogoCrop extends MediaEditorFragment {
    private int logoSize, logoPosition;
    private ViewRadioGroup horizontalAlignGroup, verticalAlignGroup;
    private ViewRadioGroup shapeGroup, prerollGroup;
    private ViewSeekbarDiscrete sizeSeekbar;
    private boolean prerollEnabled;

    public static FragmentLogoCrop newInstance(Bundle fragmentArguments) {
        FragmentLogoCrop fragment = new FragmentLogoCrop();
        // A missing bundle is replaced with an empty one, so restoreArguments can fall back to its
        // defaults.
        fragment.setArguments(fragmentArguments == null ? new Bundle() : fragmentArguments);
        return fragment;
    }

    /**
     * Seekbar steps map to sizes 100, 150, 200 and so on: progress 2 gives 200.
     */
    private int logoSizeFromProgress(int progress) {
        return 100 + progress * 50;
    }

    /**
     * Inverse of logoSizeFromProgress; integer division rounds sizes between steps down, so 175
     * gives progress 1.
     */
    private int progressFromLogoSize(int logoSize) {
        return (logoSize - 100) / 50;
    }

    /**
     * Reads every control and sets the crop width and height to the chosen size before the parent
     * builds its bundle, then adds the position, size and preroll flag.
     */
    @Override
    protected Bundle createResultBundle(CropImageView.CropResult cropResult) {
        boolean alignLeft = horizontalAlignGroup.getCheckedIndex() == 0;
        boolean alignTop = verticalAlignGroup.getCheckedIndex() == 0;

        // positions: 0 top left, 1 top right, 2 bottom left, 3 bottom right
        if (alignTop) {
            logoPosition = alignLeft ? 0 : 1;
        } else {
            logoPosition = alignLeft ? 2 : 3;
        }

        // The second radio option means preroll on and oval shape.
        prerollEnabled = prerollGroup.getCheckedIndex() == 1;
        cropShape = shapeGroup.getCheckedIndex() == 1 ? 1 : 0;
        logoSize = logoSizeFromProgress(sizeSeekbar.getProgress());
        cropWidth = logoSize;
        cropHeight = logoSize;

        Bundle resultData = super.createResultBundle(cropResult);
        resultData.putInt("logo_position", logoPosition);
        resultData.putInt("logo_size", logoSize);
        resultData.putBoolean("logo_preroll", prerollEnabled);

        return resultData;
    }

    @Override
    protected void restoreArguments() {
        super.restoreArguments();

        Bundle fragmentArguments = getArguments();

        // A missing size defaults to 150, and a stored -1 is also treated as 150.
        logoSize = fragmentArguments.getInt("logo_size", 150);
        logoPosition = fragmentArguments.getInt("logo_position", DefaultSettings.logoPosition);
        prerollEnabled = fragmentArguments.getBoolean("logo_preroll", false);

        if (logoSize == -1) {
            logoSize = 150;
        }

        cropWidth = cropHeight = logoSize;
    }

    @Override
    protected void loadMedia() {
        // Splits the corner code across the two alignment groups, the reverse of the mapping in
        // createResultBundle.
        boolean alignLeft = logoPosition == 2 || logoPosition == 0;
        boolean alignTop = logoPosition == 0 || logoPosition == 1;

        horizontalAlignGroup.setCheckedIndex(alignLeft ? 0 : 1);
        verticalAlignGroup.setCheckedIndex(alignTop ? 0 : 1);
        shapeGroup.setCheckedIndex(cropShape == 1 ? 1 : 0);
        sizeSeekbar.setProgress(progressFromLogoSize(logoSize));
        prerollGroup.setCheckedIndex(prerollEnabled ? 1 : 0);

        cropImageView.setCropShape(cropShape == 1 ?
                CropImageView.CropShape.OVAL : CropImageView.CropShape.RECTANGLE);
    }

    @Override
    protected View createCropView() {
        View cropView = getLayoutInflater().inflate(R.layout.include_editor_crop_logo, null);

        horizontalAlignGroup = cropView.findViewById(R.id.radio_alignment_horizontal);
        verticalAlignGroup = cropView.findViewById(R.id.radio_alignment_vertical);

        shapeGroup = cropView.findViewById(R.id.radio_shape);
        prerollGroup = cropView.findViewById(R.id.radio_preroll);
        sizeSeekbar = cropView.findViewById(R.id.seekbar_dimension);

        // A shape change applies to the crop view at once.
        shapeGroup.setListener(new ViewRadioGroup.Listener() {
            @Override
            public void onCheckedChanged(View radioButton, int position) {
                if (position == 0) {
                    cropShape = 0;
                    FragmentLogoCrop.this.cropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
                } else {
                    cropShape = 1;
                    FragmentLogoCrop.this.cropImageView.setCropShape(CropImageView.CropShape.OVAL);
                }
            }
        });

        // A committed size changes the crop dimensions at once; logoSize itself is updated only
        // when the result is built.
        sizeSeekbar.setViewSeekbarListener(new ViewSeekbar.ViewSeekbarListener() {
            @Override
            public void onValueCommitted(int value) {
                cropWidth = logoSizeFromProgress(value);
                cropHeight = cropWidth;
            }
        });

        return cropView;
    }
}
