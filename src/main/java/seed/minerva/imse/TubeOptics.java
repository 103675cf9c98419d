/*
 * Builds one Optic named "tube" from a fixed set of surfaces placed along the x axis, from x=0.196
 * to x=1.621036. Each element is a pair of Disc, Dish or Square faces that share one Medium object
 * and one Interface object, and most elements have an absorbing Iris beside them. Absorbing
 * Cylinders and a final absorbing Square close off the train. Java runs field initializers in
 * textual order, so the media and interface fields must stay above the surfaces that read them.
 * The constructor then copies every surface into the inherited list and calls buildLists.
 */
package seed.minerva.imse;

import java.util.LinkedList;

import seed.minerva.optics.interfaces.Absorber;
import seed.minerva.optics.interfaces.IsoIsoInterface;
import seed.minerva.optics.interfaces.IsoIsoStdFresnel;
import seed.minerva.optics.materials.SchottSFL6;
import seed.minerva.optics.materials.Vacuum;
import seed.minerva.optics.surfaces.Cylinder;
import seed.minerva.optics.surfaces.Disc;
import seed.minerva.optics.surfaces.Dish;
import seed.minerva.optics.surfaces.Iris;
import seed.minerva.optics.surfaces.Square;
import seed.minerva.optics.types.Interface;
import seed.minerva.optics.types.Medium;
import seed.minerva.optics.types.Optic;
import seed.minerva.optics.types.Surface;

public class TubeOptics extends Optic {

    /**
     * Only lensGlass wraps a material other than Vacuum; the window, hwp and PEM media all wrap
     * Vacuum. Each Medium object is shared by both faces of its element.
     */
    public Medium windowGlass = new Medium(new Vacuum());
    /**
     * The window uses IsoIsoInterface.ideal(), while the lens, hwp and PEM interfaces each get
     * their own IsoIsoStdFresnel.idealFresnel() instance.
     */
    public Interface windowIFace = IsoIsoInterface.ideal();
    public Medium lensGlass = new Medium(new SchottSFL6());
    public Interface lensIFace = IsoIsoStdFresnel.idealFresnel();
    public Medium hwpGlass = new Medium(new Vacuum());
    public Interface hwpIFace = IsoIsoStdFresnel.idealFresnel();
    public Medium pemsGlass = new Medium(new Vacuum());
    public Interface pemsIFace = IsoIsoStdFresnel.idealFresnel();

    /**
     * Sits at the same point and faces the same way as window1Front; its values 0.059 and 0.050
     * match window1InnerTube's first size and window1Front's size.
     */
    public Iris window1Iris =
        new Iris("window1Iris",
                 new double[]{0.196, 0.0, 0.0},
                 new double[]{-1.0, 0.0, 0.0},
                 0.059,
                 0.050,
                 Absorber.ideal());
    public Disc window1Front =
        new Disc("window1Front",
                 new double[]{0.196, 0.0, 0.0},
                 new double[]{-1.0, 0.0, 0.0},
                 0.050,
                 null,
                 windowGlass,
                 windowIFace);
    /**
     * Faces +x, opposite to window1Front, with the same medium slot order, so the window's two
     * faces are 0.204 − 0.196 = 0.008 apart.
     */
    public Disc window1Back =
        new Disc("window1Back",
                 new double[]{0.204, 0.0, 0.0},
                 new double[]{1.0, 0.0, 0.0},
                 0.050,
                 null,
                 windowGlass,
                 windowIFace);
    /**
     * Absorbing wall placed just behind the window, at x=0.214.
     */
    public Cylinder window1InnerTube =
        new Cylinder("window1InnerTube",
                 new double[]{0.214, 0.0, 0.0},
                 new double[]{1.0, 0.0, 0.0},
                     0.059,
                     0.058,
                 Absorber.ideal());
    public Iris lens1Iris =
        new Iris("lens1Iris",
                 new double[]{0.2595, 0.0, 0.0},
                 new double[]{-1.0, 0.0, 0.0},
                 0.062,
                 0.025,
                 Absorber.ideal());
    /**
     * The curved face of the first lens, with lens1Back only 0.264 − 0.2595 = 0.0045 further along
     * x.
     */
    public Dish lens1Front =
        new Dish("lens1Front",
                 new double[]{0.2595, 0.0, 0.0},
                 new double[]{1.0, 0.0, 0.0},
                 0.311,
                 0.025,
                 lensGlass,
                 null,
                 lensIFace);
    public Disc lens1Back =
        new Disc("lens1Back",
                 new double[]{0.264, 0.0, 0.0},
                 new double[]{1.0, 0.0, 0.0},
                 0.025,
                 null,
                 lensGlass,
                 lensIFace);
    /**
     * This iris and the lens2, lens3A and innerTube sizes share the value 0.062.
     */
    public Iris hwpIris =
        new Iris("hwpIris",
                 new double[]{0.500, 0.0, 0.0},
                 new double[]{-1.0, 0.0, 0.0},
                 0.062,
                 0.030,
                 Absorber.ideal());
    public Disc hwpFront =
        new Disc("hwpFront",
                 new double[]{0.500, 0.0, 0.0},
                 new double[]{-1.0, 0.0, 0.0},
                 0.030,
                 null,
                 hwpGlass,
                 hwpIFace);
    /**
     * Faces of the hwp element lie 0.5067 − 0.500 = 0.0067 apart.
     */
    public Disc hwpBack =
        new Disc("hwpBack",
                 new double[]{0.5067, 0.0, 0.0},
                 new double[]{1.0, 0.0, 0.0},
                 0.030,
                 null,
                 hwpGlass,
                 hwpIFace);
    public Iris lens2Iris =
        new Iris("lens2Iris",
                 new double[]{0.761, 0.0, 0.0},
                 new double[]{-1.0, 0.0, 0.0},
                 0.062,
                 0.058,
                 Absorber.ideal());
    /**
     * The second lens is flat on its −x side and curved at lens2Back, 0.773 − 0.761 = 0.012
     * further on.
     */
    public Disc lens2Front =
        new Disc("lens2Front",
                 new double[]{0.761, 0.0, 0.0},
                 new double[]{-1.0, 0.0, 0.0},
                 0.058,
                 null,
                 lensGlass,
                 lensIFace);
    public Dish lens2Back =
        new Dish("lens2Back",
                 new double[]{0.773, 0.0, 0.0},
                 new double[]{-1.0, 0.0, 0.0},
                 0.243,
                 0.058,
                 lensGlass,
                 null,
                 lensIFace);
    /**
     * Placed at lens3ABack's x of 1.535, not at lens3AFront's x of 1.52774.
     */
    public Iris lens3AIris =
        new Iris("lens3AIris",
                new double[]{1.535, 0.0, 0.0},
                new double[]{-1.0, 0.0, 0.0},
                0.062,
                0.040,
                Absorber.ideal());
    /**
     * The lens3A faces are 1.535 − 1.52774 = 0.00726 apart, and lens3BFront begins only 0.00096
     * past lens3ABack.
     */
    public Dish lens3AFront =
        new Dish("lens3AFront",
                new double[]{1.52774, 0.0, 0.0},
                new double[]{1.0, 0.0, 0.0},
                0.128,
                0.040,
                lensGlass,
                null,
                lensIFace);
    public Disc lens3ABack =
        new Disc("lens3ABack",
                new double[]{1.535, 0.0, 0.0},
                new double[]{1.0, 0.0, 0.0},
                0.040,
                null,
                lensGlass,
                lensIFace);
    /**
     * Placed at x=1.54779, beyond lens3BBack at 1.54318, on the exit side of the pair.
     */
    public Iris lens3BIris =
        new Iris("lens3BIris",
                new double[]{1.54779, 0.0, 0.0},
                new double[]{-1.0, 0.0, 0.0},
                0.064,
                0.037,
                Absorber.ideal());
    /**
     * Both lens3B faces are Dishes facing +x that put lensGlass in opposite medium slots, so
     * together they bound one glass piece 1.54318 − 1.53596 = 0.00722 thick.
     */
    public Dish lens3BFront =
        new Dish("lens3BFront",
                new double[]{1.53596, 0.0, 0.0},
                new double[]{1.0, 0.0, 0.0},
                0.064,
                0.037,
                lensGlass,
                null,
                lensIFace);
    public Dish lens3BBack =
        new Dish("lens3BBack",
                new double[]{1.54318, 0.0, 0.0},
                new double[]{1.0, 0.0, 0.0},
                0.128,
                0.037,
                null,
                lensGlass,
                lensIFace);
    /**
     * The last surface on the axis: an absorbing Square built with the constructor that takes a
     * point, a normal, a third vector and two sizes.
     */
    public Square fibreEnds =
        new Square("fibreEnds",
                new double[]{1.621036, 0.0, 0.0},
                new double[]{-1.0, 0.0, 0.0},
                new double[]{0.0, 0.0, 1.0},
                0.100,
                0.100,
                Absorber.ideal());

    /**
     * Absorbing wall whose 0.062 matches the iris value used from lens1 through lens3A.
     */
    public Cylinder innerTube =
        new Cylinder("innerTube",
                new double[]{0.692, 0.0, 0.0},
                new double[]{1.0, 0.0, 0.0},
                0.062,
                0.937,
                Absorber.ideal());

    /**
     * The three corners lie in the plane x=1.420 and span y from −0.120 to 0.216 (0.336) and z
     * from −0.120 to 0.120 (0.240). This places the slab between lens2Back at 0.773 and
     * lens3AFront at 1.52774.
     */
    public Square PEMsFront =
        new Square("PEMSFront",
                   new double [] {1.420, -0.120, -0.120},
                   new double [] {1.420, -0.120, +0.120},
                   new double [] {1.420, +0.216, +0.120},
                   null,
                   pemsGlass,
                   pemsIFace);
    /**
     * The same rectangle at x=1.455, 0.035 behind PEMsFront, with the corners listed in reverse
     * order and the same medium slots.
     */
    public Square PEMsBack =
        new Square("PEMsBack",
                   new double[] {1.455, 0.216, 0.120},
                   new double[] {1.455, -0.120, 0.120},
                   new double[] {1.455, -0.120, -0.120},
                   null,
                   pemsGlass,
                   pemsIFace);

    /**
     * Create the tube optics from the surfaces defined above.
     */
    public TubeOptics() {
        // Field initializers run right after this call, so every surface field exists before the
        // loop below reads it.
        super("tube");

        // No nested optics: everything in the tube is a direct surface in the fresh list.
        subOptics = new LinkedList<Optic>();
        super.surfaces = new LinkedList<Surface>();
        // The list order follows this array, grouped by element rather than sorted by x. For
        // example, lens3AIris (1.535) comes before lens3AFront (1.52774), and innerTube comes
        // last.
        for (Surface s : new Surface[]{
            window1Iris,
            window1Front,
            window1Back,
            window1InnerTube,
            lens1Iris,
            lens1Front,
            lens1Back,
            hwpIris,
            hwpFront,
            hwpBack,
            lens2Iris,
            lens2Front,
            lens2Back,
            PEMsFront,
            PEMsBack,
            lens3AIris,
            lens3AFront,
            lens3ABack,
            lens3BFront,
            lens3BBack,
            lens3BIris,
            fibreEnds,
            innerTube}) {
            super.surfaces.add(s);
        }

        // Called only after every surface has been added, so it runs on the complete list.
        buildLists();
    }

}
