/*
 * Stores photons in a kd-tree built one insertion at a time, with the split axis cycling x, y, z
 * by depth, and answers two searches on it. locatePhotons gathers up to np.max nearby photons in a
 * max-heap, while findNearestPhoton keeps only the single closest photon that already has an
 * irradiance estimate. precalculateIrradiance fills those estimates for every node by running a
 * gather search around each photon, and getPrecalculatedIrradiance then looks them up with a
 * growing radius. optimize copies all photons into a HeapKDTree, which callers use in place of
 * this tree from then on.
 */
package pl.ralvorio.JaTrac;

/**
 * A kd-tree photon store built incrementally; optimize() converts it into a HeapKDTree.
 */
class KDTree extends PhotonStore
{
        /**
         * Axis indices into Photon.coord, the same values held in Photon.split.
         */
        final static byte X=0,Y=1,Z=2;
        /**
         * Counts calls to store since the last clear; store itself never compares it with
         * maxPhotons, so callers check full() before storing.
         */
        int storedPhotons;
        int maxPhotons;
        int queries=0;
        /**
         * Creates a new kd-tree.
         *
         * @param maxPhotons Maximum number of photons.
         */
        public KDTree(int maxPhotons)
        {
                this.maxPhotons = maxPhotons;
        }

        class KDTreeNode
        {
                KDTreeNode left;
                KDTreeNode right;
                Photon photon;

                public KDTreeNode(Photon photon)
                {
                        this.photon=photon;
                }
        }

        /**
         * Null while empty; every walk and search starts here.
         */
        public KDTreeNode root;

        /** Clear KDTree */
        public void clear()
        {
                // maxPhotons is kept, so the tree can be refilled to the same capacity.
                storedPhotons=0;
                root=null;
        }

        public void precalculateIrradiance()
        {

                // Preorder walk over all nodes; the running count is passed through the recursion
                // and returned.
                precalculateIrradiance(root,0);
                // Ends the carriage-return progress line printed every 1000 photons.
                System.out.println();
        }

        private int precalculateIrradiance(KDTreeNode node,int precalculatedCount)
        {
                if (node != null)
                {
                        // The estimate is a search on this same tree, made while some nodes still
                        // have no estimate of their own.
                        node.photon.irradianceEstimate = IrradianceEstimator.boxCoplanar(this,new Point(node.photon.coord),node.photon.normal,25,200);
                        precalculatedCount++;
                        if(precalculatedCount%1000==0)
                                System.out.print("\r"+precalculatedCount);
                        // The count returned from the left subtree feeds the right one, so the
                        // final return is the number of nodes visited.
                        precalculatedCount=precalculateIrradiance(node.left,precalculatedCount);
                        return precalculateIrradiance(node.right,precalculatedCount);
                }
                return precalculatedCount;
        }

        public Spectrum getPrecalculatedIrradiance(Point p,Vec normal)
        {
                // Single-result search; findNearestPhoton fills only slot 0 of index and dist2.
                NearestPhotons np = new NearestPhotons(p, 1);

                // Starting squared radius is 10, and it quadruples each miss (10, 40, 160...), so
                // the radius doubles per pass. Past any scene's size, nothing is found: null.
                int dist2=10;

                // findNearestPhoton accepts only photons whose incident direction and normal both
                // face this normal.
                np.normal=normal;

                // Widen the search radius until a photon with an estimate is found
                while(dist2 < Integer.MAX_VALUE / 4)
                {
                        // Sets the squared radius for this pass; the loop stops once dist2 reaches
                        // Integer.MAX_VALUE/4 so dist2*=4 cannot overflow int, which means passes
                        // use 10·4^k for k = 0 to 12, the last being 167772160.
                        np.dist2[0] = dist2;

                        findNearestPhoton(np, root);
                        // The first pass with a hit ends the search, so the result is the nearest
                        // qualifying photon within the smallest radius that reaches one.
                        if (np.found > 0)
                        {
                                if(np.index[0].irradianceEstimate!=null)
                                        return np.index[0].irradianceEstimate.duplicate();
                                else
                                        return np.index[0].power.duplicate();
                        }
                        dist2*=4;
                }
                return null;
        }

        public int getStored()
        {
                return storedPhotons;
        }

        /**
         * Preorder copy: each node is stored before its subtrees.
         */
        private void convert(PhotonStore heapkdtree, KDTreeNode node)
        {
                if(node!=null)
                {
                        heapkdtree.store(node.photon);
                        convert(heapkdtree,node.left);
                        convert(heapkdtree,node.right);
                }
        }

        public PhotonStore optimize()
        {
                // With zero or one photon there is nothing to reorganise, so this tree itself is
                // returned.
                if (storedPhotons>1)
                {
                        // Sized exactly to the current count; its optimize() runs only after every
                        // photon has been stored into it.
                        PhotonStore heapkdtree = new HeapKDTree(storedPhotons);
                        convert(heapkdtree,root);
                        heapkdtree.optimize();
                        return heapkdtree;
                }
                else return this;
        }

        public boolean full()
        {
                // True once storedPhotons reaches maxPhotons; a maxPhotons of 0 makes a new tree
                // full at once.
                return storedPhotons>=maxPhotons;
        }

        public void store(Photon photon)
        {
                // Descends left when the node's coordinate on its split axis is greater than the
                // new photon's, otherwise right, so equal coordinates go right; e.g. under a root
                // splitting on x at 5, a photon with x = 5 becomes the right child and splits on
                // y.
                KDTreeNode currentNode= root;
                storedPhotons++;
                if(root==null)
                {
                        // The root splits on x.
                        photon.split=0;
                        root = new KDTreeNode(photon);
                        return;
                }
                // The shape follows insertion order; nothing here rebalances it.
                while (true)
                {
                        if(currentNode.photon.coord[currentNode.photon.split]>photon.coord[currentNode.photon.split])
                        {
                                if(currentNode.left==null)
                                {
                                        // Each child splits on the axis after its parent's,
                                        // wrapping from z back to x, so depth d uses axis d mod 3.
                                        photon.split = (byte)((currentNode.photon.split+1)%3);
                                        currentNode.left = new KDTreeNode(photon);
                                        return;
                                }
                                currentNode = currentNode.left;
                        }else
                        if(currentNode.right==null)
                        {
                                photon.split = (byte)((currentNode.photon.split+1)%3);
                                currentNode.right = new KDTreeNode(photon);
                                return;
                        }
                        else
                        {
                                currentNode = currentNode.right;
                        }
                }
        }
        /**
         * Multiplies the power of every stored photon in place by the same factor.
         */
        public void scalePhotonPower(double scale)
        {
                scalePhotonPower(root,scale);
        }

        private void scalePhotonPower(KDTreeNode currentNode, double scale)
        {
                if (currentNode != null)
                {
                        currentNode.photon.power.scale(scale);
                        scalePhotonPower(currentNode.left,scale);
                        scalePhotonPower(currentNode.right,scale);
                }
        }

        public void findNearestPhoton(NearestPhotons np)
        {
                findNearestPhoton(np, root);
        }

        /**
         * Nearest-neighbour descent that prunes with the current squared radius in np.dist2[0].
         */
        private void findNearestPhoton(NearestPhotons np, KDTreeNode currentNode)
        {
                if (currentNode == null) return;
                Photon photon = currentNode.photon;
                // Signed distance from the query to this node's splitting plane; positive means
                // the query lies on the right side.
                double dist1=np.coord[photon.split]-photon.coord[photon.split];

                // The query's own side is searched first so the radius can shrink before the far
                // side is tested; the far side is visited only if the plane is nearer than the
                // radius, comparing squares.
                if(dist1>0.0)
                {
                        findNearestPhoton(np, currentNode.right);
                        if(dist1*dist1<np.dist2[0])
                                findNearestPhoton(np, currentNode.left);
                }
                else
                {
                        findNearestPhoton(np, currentNode.left);
                        if(dist1*dist1<np.dist2[0])
                                findNearestPhoton(np, currentNode.right);
                }
                // The node itself is tested after both subtrees, by squared Euclidean distance.
                double dist2 = photon.coord[0] - np.coord[0];
                dist1 = dist2 * dist2;
                dist2 = photon.coord[1] - np.coord[1];
                dist1 += dist2 * dist2;
                dist2 = photon.coord[2] - np.coord[2];
                dist1 += dist2 * dist2;
                // Besides lying within the radius, the photon must already carry an estimate,
                // arrive from the side np.normal faces, and have a normal whose dot with np.normal
                // exceeds 0.9, about 25.8° apart for unit vectors.
                if (dist1 < np.dist2[0] && photon.irradianceEstimate!=null &&  np.normal.dot(photon.incidentDirection)>0 && np.normal.dot(photon.normal)>0.9)
                {
                        np.found = 1;
                        // Shrinking the radius to this hit means any later accepted photon is
                        // strictly closer, so slot 0 ends with the nearest.
                        np.dist2[0] = dist1;
                        np.index[0] = photon;
                }

        }

        public void locatePhotons(NearestPhotons np)
        {
                locatePhotons(np, root);
        }

        /**
         * k-nearest gather: results live in index and dist2 from 1 to np.found, and dist2[0] is
         * the squared search radius.
         */
        private void locatePhotons(NearestPhotons np, KDTreeNode currentNode)
        {
                if (currentNode == null) return;
                Photon photon = currentNode.photon;

                double dist1=np.coord[photon.split]-photon.coord[photon.split];

                if(dist1>0.0)
                {
                        locatePhotons(np, currentNode.right);
                        if(dist1*dist1<np.dist2[0])
                                locatePhotons(np, currentNode.left);
                }
                else
                {
                        locatePhotons(np, currentNode.left);
                        if(dist1*dist1<np.dist2[0])
                                locatePhotons(np, currentNode.right);
                }

                double dist2 = photon.coord[0] - np.coord[0];
                dist1 = dist2 * dist2;
                dist2 = photon.coord[1] - np.coord[1];
                dist1 += dist2 * dist2;
                dist2 = photon.coord[2] - np.coord[2];
                dist1 += dist2 * dist2;

                // Looser normal test than findNearestPhoton (dot above 0.4), and no estimate is
                // required.
                if (dist1 < np.dist2[0] && np.normal.dot(photon.incidentDirection)>0 && np.normal.dot(photon.normal)>0.4)
                {
                        // While fewer than np.max photons are kept, the radius stays at its
                        // starting value.
                        if (np.found < np.max)
                        {
                                // Result list not full yet: append
                                np.found++;
                                np.dist2[np.found] = dist1;
                                np.index[np.found] = photon;
                                return;
                        }
                        // Runs once, when the list is full and another candidate arrives; it forms
                        // a max-heap on dist2 with the farthest photon at 1 and the children of j
                        // at 2j and 2j+1.
                        if (!np.gotHeap)
                        {
                                // build heap
                                int half = np.found >> 1, k, j;
                                // Bottom-up heapify from the last parent to the root, each entry
                                // sinking below its larger child; e.g. with max 3 and distances 4,
                                // 1, 9, the root 4 swaps with 9, giving 9, 1, 4 and a radius of 9.
                                for (k = half; k >= 1; k--)
                                {
                                        Photon photon2 = np.index[k];
                                        double kDist = np.dist2[k];
                                        for (j = k; j <= half;)
                                        {
                                                int m = j + j;
                                                if (m < np.found && np.dist2[m] < np.dist2[m + 1])
                                                        m++;
                                                if (kDist >= np.dist2[m])
                                                        break;
                                                np.dist2[j] = np.dist2[m];
                                                np.index[j] = np.index[m];
                                                j = m;
                                        }
                                        np.index[j] = photon2;
                                        np.dist2[j] = kDist;
                                }
                                np.gotHeap = true;
                                // The radius becomes the farthest photon kept, which the new one
                                // must beat.
                                np.dist2[0] = np.dist2[1];
                                if (dist1 >= np.dist2[0])
                                        return;
                        }
                        // Drop the heap root (the farthest photon) and insert the new photon
                        dist2 = dist1;
                        // The new photon is closer than the root, so it replaces the root and
                        // sinks to its place.
                        int j = 1, k; // Heap root
                        // Sift down to restore the heap order
                        for (k = 2; k <= np.found; k += k)
                        {
                                // Picks the farther child and stops once the new photon is farther
                                // than it; continuing the example, a photon at 2 replaces 9 and
                                // sinks below 4, giving 4, 1, 2 and a radius of 4.
                                if (k < np.found && np.dist2[k] < np.dist2[k + 1])
                                        k++;
                                if (dist2 > np.dist2[k])
                                        break;
                                np.dist2[j] = np.dist2[k];
                                np.index[j] = np.index[k];
                                j = k;
                        }
                        np.index[j] = photon;
                        np.dist2[j] = dist2;
                        // The radius shrinks to the new farthest kept photon, which tightens the
                        // plane tests above for the rest of the walk.
                        np.dist2[0] = np.dist2[1];
                }
        }

}
