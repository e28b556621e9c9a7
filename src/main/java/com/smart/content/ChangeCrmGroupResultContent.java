/*
 * Response holder for a CRM group change: data wraps a ChangeCrmGroupResultWrapper whose only
 * content is a CrmModuleContent, and both levels stay null until set.
 */
package com.smart.content;

public class ChangeCrmGroupResultContent extends BaseContent{

    private ChangeCrmGroupResultWrapper data=null;

    public ChangeCrmGroupResultWrapper getData() {
        return data;
    }

    public void setData(ChangeCrmGroupResultWrapper data) {
        this.data = data;
    }



    public static class ChangeCrmGroupResultWrapper{

        private CrmModuleContent module_crm=null;

        public CrmModuleContent getModule_crm() {
            return module_crm;
        }

        public void setModule_crm(CrmModuleContent module_crm) {
            this.module_crm = module_crm;
        }
    }



}
