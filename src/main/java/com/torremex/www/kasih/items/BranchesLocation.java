/*
 * Models a branch lookup answer that sorts branches into all branches, those within range, and a
 * single out-of-range branch. It has no Gson annotations, so keys must match field names exactly.
 */
package com.torremex.www.kasih.items;

import java.util.List;

@SuppressWarnings("all")
public class BranchesLocation
{
    private Object Errors;
    private Boolean IsSucceeded;
    /**
     * The field shares the name Branches with its type; Java keeps the two apart, and the getter
     * returns the field.
     */
    private Branches Branches;

    public Branches getBranches() {
        return Branches;
    }



    public class Branches
    {

        private List<AllBranches> AllBranches;
        /**
         * A single object, not a list, and null when its key is absent.
         */
        private OutSideTheRangeBranch OutSideTheRangeBranch;
        private List<WithinTheRangeBranch> WithinTheRangeBranches;

        public List<AllBranches> getAllBranches() {
            return AllBranches;
        }

        public OutSideTheRangeBranch getOutSideTheRangeBranch() {
            return OutSideTheRangeBranch;
        }

        public List<WithinTheRangeBranch> getWithinTheRangeBranches() {
            return WithinTheRangeBranches;
        }
    }




    /**
     * AllBranches, WithinTheRangeBranch and OutSideTheRangeBranch repeat the same four fields, and
     * TableNumber and TablePrefix have no getters in any of them.
     */
    public class AllBranches
    {

        private Integer Id;
        private String Name;
        private Integer TableNumber;
        private String TablePrefix;

        public Integer getId() {
            return Id;
        }

        public String getName() {
            return Name;
        }

    }






    public class WithinTheRangeBranch
    {

        private Integer Id;
        private String Name;
        private Integer TableNumber;
        private String TablePrefix;

        public Integer getId() {
            return Id;
        }

        public String getName() {
            return Name;
        }

    }




    public class OutSideTheRangeBranch
    {

        private Integer Id;
        private String Name;
        private Integer TableNumber;
        private String TablePrefix;

        public Integer getId() {
            return Id;
        }

        public String getName() {
            return Name;
        }

    }
}
