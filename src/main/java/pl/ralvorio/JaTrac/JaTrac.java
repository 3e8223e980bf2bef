package pl.ralvorio.JaTrac;

/**
 * Ray-tracer
 */
class JaTrac {
    /**
     * Entry point
     * @param args arguments, first one is scenedescription filename
     */
    public static void main(String[] args) {
        // Constructed before load, presumably so Loader's static state is set up.
        new Loader();
        
        //load the scene
        Scene scene = Loader.load(args[0]);
        
        //initialize surfaces etc.
        scene.preprocessSurfaces();
        
        //render image
        scene.camera.render(scene);
        
        //save image to file
        scene.camera.screen.saveToFile("output.png", "png");
        
        //some statistics
        System.out.println("rays: "+Ray.count);
        System.out.println("triangle intersection tests: "+Triangle.count);
        System.out.println("triangles behind ray's back: "+Triangle.back);
        System.out.println("sphere intersection tests: "+Sphere.count);
        System.out.println("Cylinder intersection tests: "+Cylinder.count);
        
        System.out.println(IrradianceCache.getStats());
    }
}
